/*
 * Maps the 16-bit codes used both for an object's class and for its attribute ids to named
 * constants. This lets MdcObject store and look up attributes by enum. fromCode scans the
 * constants in declaration order and returns the first whose code matches, falling back to
 * UNKNOWN. No two listed codes are equal, so declaration order never decides which constant a code
 * maps to.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.phdc;

public enum MdcPartObj {
    /**
     * The small codes, up to 62, share one lookup with the attribute codes from 0x0913 onward.
     * fromCode does not tell the groups apart, so a caller gets back whichever constant carries
     * the value.
     */
    MDC_MOC_VMO_METRIC(4),
    MDC_MOC_VMO_METRIC_ENUM(5),
    MDC_MOC_VMO_METRIC_NU(6),
    MDC_MOC_VMO_METRIC_SA_RT(9),
    MDC_MOC_SCAN(16),
    MDC_MOC_SCAN_CFG(17),
    MDC_MOC_SCAN_CFG_EPI(18),
    MDC_MOC_SCAN_CFG_PERI(19),
    MDC_MOC_VMS_MDS_SIMP(37),
    MDC_MOC_VMO_PMSTORE(61),
    MDC_MOC_PM_SEGMENT(62),
    MDC_ATTR_CONFIRM_MODE(0x0913),
    MDC_ATTR_CONFIRM_TIMEOUT(0x0914),
    MDC_ATTR_TRANSPORT_TIMEOUT(0x0A86),
        MDC_ATTR_ID_HANDLE(0x0921),
        MDC_ATTR_ID_INSTNO(0x0922),
        MDC_ATTR_ID_LABEL_STRING(0x0927),
        MDC_ATTR_ID_MODEL(0x0928),
        MDC_ATTR_ID_PHYSIO(0x092B),
        MDC_ATTR_ID_PROD_SPECN(0x092D),
        MDC_ATTR_ID_TYPE(0x092F),
        MDC_ATTR_METRIC_STORE_CAPAC_CNT(0x0941),
        MDC_ATTR_METRIC_STORE_SAMPLE_ALG(0x0943),
        MDC_ATTR_METRIC_STORE_USAGE_CNT(0x0944),
        MDC_ATTR_MSMT_STAT(0x0947),
        MDC_ATTR_NU_ACCUR_MSMT(0x094A),
        MDC_ATTR_NU_CMPD_VAL_OBS(0x094B),
        MDC_ATTR_NU_VAL_OBS(0x0950),
        MDC_ATTR_NUM_SEG(0x0951),
        MDC_ATTR_OP_STAT(0x0953),
        MDC_ATTR_POWER_STAT(0x0955),
        MDC_ATTR_SA_SPECN(0x096D),
        MDC_ATTR_SCALE_SPECN_I16(0x096F),
        MDC_ATTR_SCALE_SPECN_I32(0x0970),
        MDC_ATTR_SCALE_SPECN_I8(0x0971),
        MDC_ATTR_SCAN_REP_PD(0x0975),
        MDC_ATTR_SEG_USAGE_CNT(0x097B),
        MDC_ATTR_SYS_ID(0x0984),
        MDC_ATTR_SYS_TYPE(0x0986),
        MDC_ATTR_TIME_ABS(0x0987),
        MDC_ATTR_TIME_BATT_REMAIN(0x0988),
        MDC_ATTR_TIME_END_SEG(0x098A),
        MDC_ATTR_TIME_PD_SAMP(0x098D),
        MDC_ATTR_TIME_REL(0x098F),
        MDC_ATTR_TIME_STAMP_ABS(0x0990),
        MDC_ATTR_TIME_STAMP_REL(0x0991),
        MDC_ATTR_TIME_START_SEG(0x0992),
        MDC_ATTR_TX_WIND(0x0995),
        MDC_ATTR_UNIT_CODE(0x0996),
        MDC_ATTR_UNIT_LABEL_STRING(0x0999),
        MDC_ATTR_VAL_BATT_CHARGE(0x099C),
        /**
         * 0x99E has the same value as 0x099E, written with one digit fewer.
         */
        MDC_ATTR_VAL_ENUM_OBS(0x99E),
        MDC_ATTR_TIME_REL_HI_RES(0x09E8),
        MDC_ATTR_TIME_STAMP_REL_HI_RES(0x09E9),
    MDC_ATTR_DEV_CONFIG_ID(0x0A44),
    MDC_ATTR_MDS_TIME_INFO(0x0A45),
    MDC_ATTR_METRIC_SPEC_SMALL(0x0A46),
    MDC_ATTR_SOURCE_HANDLE_REF(0x0A47),
    MDC_ATTR_SIMP_SA_OBS_VAL(0x0A48),
    MDC_ATTR_ENUM_OBS_VAL_SIMP_OID(0x0A49),
    MDC_ATTR_ENUM_OBS_VAL_SIMP_STR(0x0A4A),
    MDC_REG_CERT_DATA_LIST(0x0A4B),
    MDC_ATTR_NU_VAL_OBS_BASIC(0x0A4C),
    MDC_ATTR_PM_STORE_CAPAB(0x0A4D),
    MDC_ATTR_PM_SEG_MAP(0x0A4E),
    MDC_ATTR_PM_SEG_PERSON_ID(0x0A4F),
    MDC_ATTR_SEG_STATS(0x0A50),
    MDC_ATTR_SEG_FIXED_DATA(0x0A51),
    MDC_ATTR_SCAN_HANDLE_ATTR_VAL_MAP(0x0A53),
    MDC_ATTR_SCAN_REP_PD_MIN(0x0A54),
    MDC_ATTR_ATTRIBUTE_VAL_MAP(0x0A55),
    MDC_ATTR_NU_VAL_OBS_SIMP(0x0A56),
    MDC_ATTR_PM_STORE_LABEL_STRING(0x0A57),
    MDC_ATTR_PM_SEG_LABEL_STRING(0x0A58),
    MDC_ATTR_TIME_PD_MSMT_ACTIVE(0x0A59),

    /**
     * Integer.MIN_VALUE is outside the 16-bit range, so no 16-bit code matches it and it only
     * comes back as the fallback.
     */
    UNKNOWN(Integer.MIN_VALUE);

    public final int code;

    MdcPartObj(int code) {
        this.code = code;
    }

    /**
     * For example, 0x092D gives MDC_ATTR_ID_PROD_SPECN, the id MdcObject.fromBytes looks up, while
     * 0x1234 gives UNKNOWN. The scan is linear, so each call walks the constants until one
     * matches.
     */
    public static MdcPartObj fromCode(int code) {
        for (MdcPartObj mdcPartObj : MdcPartObj.values()) {
            if (mdcPartObj.code == code) {
                return mdcPartObj;
            }
        }
        return UNKNOWN;
    }
}
