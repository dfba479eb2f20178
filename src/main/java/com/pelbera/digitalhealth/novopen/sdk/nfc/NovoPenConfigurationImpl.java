/*
 * Exposes a pen's configuration by decoding attribute bytes from the confirmed event report and
 * the MDS attribute response that the session gathers during association. Most getters look up an
 * attribute of the PM-store object and read it as a big-endian integer at offset 0. The unit of
 * measure comes from the supervisory metric object instead. Firmware, manufacturer, model and
 * clock come from the MDS response. Both sources sit in final fields, and each call decodes again
 * from them.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc;

import com.pelbera.digitalhealth.novopen.sdk.NovoPenConfiguration;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.ConfirmedEventReport;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.ConfirmedEventReportObjectKey;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.MDSAttributeResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.MdcPartObj;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

public class NovoPenConfigurationImpl implements NovoPenConfiguration, Serializable {

    public static final long serialVersionUID = 2;

    /**
     * Source of the config report ID and of every PM-store and unit attribute, looked up by object
     * key and attribute code.
     */
    private final ConfirmedEventReport confirmedEventReport;
    /**
     * Source of model strings, RTC and software revision; only getSoftwareRevision tolerates it
     * being null.
     */
    private final MDSAttributeResponse mdsAttributeResponse;


    NovoPenConfigurationImpl(
            ConfirmedEventReport confirmedEventReport,
            MDSAttributeResponse mdsAttributeResponse) {
        this.confirmedEventReport = confirmedEventReport;
        this.mdsAttributeResponse = mdsAttributeResponse;
    }

    @Override
    public int getDevConfigurationId() {
        return confirmedEventReport.getConfigReportId();
    }

    @Override
    public int getPMStoreCapability() {
        // The 16-bit getters read two bytes at offset 0 as unsigned big-endian; the count getters
        // below read four bytes as a signed int.
        return confirmedEventReport.getAttribute(ConfirmedEventReportObjectKey.VMO_PMSTORE, MdcPartObj.MDC_ATTR_PM_STORE_CAPAB).asUInt16BigEndian(0);
    }

    @Override
    public int getStoreSampleAlgorithm() {
        return confirmedEventReport.getAttribute(ConfirmedEventReportObjectKey.VMO_PMSTORE, MdcPartObj.MDC_ATTR_METRIC_STORE_SAMPLE_ALG).asUInt16BigEndian(0);
    }

    @Override
    public int getStoreCapacityCount() {
        return confirmedEventReport.getAttribute(ConfirmedEventReportObjectKey.VMO_PMSTORE, MdcPartObj.MDC_ATTR_METRIC_STORE_CAPAC_CNT).asInt32BigEndian(0);
    }

    @Override
    public int getClearTimeout() {
        return 0;
    }

    @Override
    public int getOperationalState() {
        return confirmedEventReport.getAttribute(ConfirmedEventReportObjectKey.VMO_PMSTORE, MdcPartObj.MDC_ATTR_OP_STAT).asUInt16BigEndian(0);
    }

    @Override
    public String getPmStoreLabelString() {
        ByteArray pmStoreLabelWithStringLength = confirmedEventReport.getAttribute(ConfirmedEventReportObjectKey.VMO_PMSTORE, MdcPartObj.MDC_ATTR_PM_STORE_LABEL_STRING);
        // The label attribute starts with a two-byte big-endian length, so the text begins at
        // offset 2; a prefix of 00 05 asks for five ASCII bytes.
        return pmStoreLabelWithStringLength.asAscii(2, pmStoreLabelWithStringLength.asUInt16BigEndian(0));
    }

    @Override
    public int getPMStoreNumberOfSegments() {
        return confirmedEventReport.getAttribute(ConfirmedEventReportObjectKey.VMO_PMSTORE, MdcPartObj.MDC_ATTR_NUM_SEG).asUInt16BigEndian(0);
    }

    @Override
    public int getStoreUsageCount() {
        return confirmedEventReport.getAttribute(ConfirmedEventReportObjectKey.VMO_PMSTORE, MdcPartObj.MDC_ATTR_METRIC_STORE_USAGE_CNT).asInt32BigEndian(0);
    }

    @Override
    public int getUnitOfMeasure() {
        return confirmedEventReport.getAttribute(ConfirmedEventReportObjectKey.VMO_METRIC_NU_SUPERVISORY, MdcPartObj.MDC_ATTR_UNIT_CODE).asUInt16BigEndian(0);
    }

    @Override
    public String getSoftwareRevision() {
        // Returns "UNKNOWN" when no MDS response was given, and the session's firmware check then
        // rejects the pen.
        return Optional.ofNullable(mdsAttributeResponse)
            .map(mdsAttributeResponse -> mdsAttributeResponse.getAttributes().getProductSpecification().getSoftwareRevision()).orElse("UNKNOWN");
    }

    @Override
    public String getManufacturer() {
        return mdsAttributeResponse.getModelInfo().get(0);
    }

    @Override
    public String getModel() {
        // Index 0 of the model info is the manufacturer and index 1 the model string, of which
        // only the first seven characters are kept.
        String modelInfo = mdsAttributeResponse.getModelInfo().get(1);
        return modelInfo.substring(0, 7);
    }

    @Override
    public int getRtc() {
        return mdsAttributeResponse.getRtc();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NovoPenConfigurationImpl that = (NovoPenConfigurationImpl) o;
        // Equality and hash both use the two source objects, so two instances match exactly when
        // their event reports and MDS responses are equal.
        return Objects.equals(confirmedEventReport, that.confirmedEventReport) && Objects.equals(mdsAttributeResponse, that.mdsAttributeResponse);
    }

    @Override
    public int hashCode() {

        return Objects.hash(confirmedEventReport, mdsAttributeResponse);
    }

}
