/*
 * Names the configuration object types that ConfirmedEventReport can look up, each as a pair of
 * object class and partition handle. getByPartAndNomenclature turns a parsed pair into one of
 * these keys. Any pair that is not listed becomes UNKNOWN.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.file;

import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.MdcPartObj;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.PartitionNomenclature;

public enum ConfirmedEventReportObjectKey {
    VMO_PMSTORE(MdcPartObj.MDC_MOC_VMO_PMSTORE, PartitionNomenclature.ExternalNomenclatureReferences),
    VMO_METRIC_NU_SUPERVISORY(MdcPartObj.MDC_MOC_VMO_METRIC_NU, PartitionNomenclature.SupervisoryControlAndDataAcquisitionSCADA),
    VMO_METRIC_ENUM(MdcPartObj.MDC_MOC_VMO_METRIC_ENUM, PartitionNomenclature.Events),
    VMO_METRIC_NU_DIMENSIONS(MdcPartObj.MDC_MOC_VMO_METRIC_NU, PartitionNomenclature.DimensionsUnitsOfMeasurement),
    UNKNOWN(null, null);

    private final MdcPartObj mdcPartObj;
    private final PartitionNomenclature handle;

    ConfirmedEventReportObjectKey(MdcPartObj mdcPartObj, PartitionNomenclature partitionNomenclature) {
        this.mdcPartObj = mdcPartObj;
        this.handle = partitionNomenclature;
    }

    public static ConfirmedEventReportObjectKey getByPartAndNomenclature(MdcPartObj part, PartitionNomenclature nomenclature) {
        for (ConfirmedEventReportObjectKey value : values()) {
            // Enum constants are compared by identity. MDC_MOC_VMO_METRIC_NU appears in two keys,
            // so the handle is what tells those two apart.
            if (value.handle == nomenclature && value.mdcPartObj == part) {
                return value;
            }
        }
        // Reached for any pair that is not listed. A (null, null) pair returns UNKNOWN through the
        // loop itself, because UNKNOWN stores two nulls.
        return UNKNOWN;
    }
}
