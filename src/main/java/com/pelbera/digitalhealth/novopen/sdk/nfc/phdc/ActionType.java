/*
 * Names two action codes, writes a code as two big-endian bytes, and maps a read code back to its
 * constant.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.phdc;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;

public enum ActionType {
    MDC_ACT_SEG_TRIG_XFER(0x0C1C), // Requesting to retrieve Segment Data
    MDC_ACT_SEG_GET_INFO(0x0C0D), // Requesting to retrieve Segment Info
    UNKNOWN(0);

    private final int code;

    ActionType(int code) {
        this.code = code;
    }

    public ByteArray toByteArray() {
        return ByteArray.toBigEndian(code, 2);
    }

    /**
     * Any unlisted code returns UNKNOWN, and so does 0 itself. For example, 0x0C1C gives
     * MDC_ACT_SEG_TRIG_XFER.
     */
    public static ActionType fromCode(int code) {
        for (ActionType actionType : ActionType.values()) {
            if (actionType.code == code) {
                return actionType;
            }
        }
        return UNKNOWN;
    }
}
