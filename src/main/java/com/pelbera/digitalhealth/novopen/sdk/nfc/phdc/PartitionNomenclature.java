/*
 * Maps partition codes to named constants; MdcObject stores one of them as its handle.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.phdc;

public enum PartitionNomenclature {
    Unspecified(0),
    ObjectOriented(1),
    SupervisoryControlAndDataAcquisitionSCADA(2),
    Events(3),
    DimensionsUnitsOfMeasurement(4),
    VirtualAttributes(5),
    ParameterGroups(6),
    BodySites(7),
    Infrastructure(8),
    FileExchangeFormat(9),
    ElectrocadiogramECGExtensions(10),
    IDCOExtensions(11),
    PersonalHealthDevicesDiseaseManagement(128),
    PersonalHealthDevicesHealthAndFitness(129),
    PersonalHealthDevicesAgingIndependently(130),
    ReturnCodes(255),
    ExternalNomenclatureReferences(256),
    Private(1024),
    /**
     * Its code, Integer.MIN_VALUE, lies far from every listed code, and fromCode returns it for
     * any code not listed.
     */
    UNKNOWN(Integer.MIN_VALUE);


    public final int code;

    PartitionNomenclature(int code) {
        this.code = code;
    }

    /**
     * Scans in declaration order. Codes in the gaps, such as 12 or 131, return UNKNOWN, while 128
     * gives PersonalHealthDevicesDiseaseManagement.
     */
    public static PartitionNomenclature fromCode(int code) {
        for (PartitionNomenclature partitionNomenclature : PartitionNomenclature.values()) {
            if (partitionNomenclature.code == code) {
                return partitionNomenclature;
            }
        }
        return UNKNOWN;
    }
}
