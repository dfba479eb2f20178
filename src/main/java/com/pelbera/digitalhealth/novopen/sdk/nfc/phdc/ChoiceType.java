/*
 * Maps choice codes to named constants and writes a code back as two big-endian bytes.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.phdc;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;

public enum ChoiceType {
    roivCmipEventReport(0x0100),
    roivCmipConfirmedEventReport(0x0101),
    roivCmipGet(0x0103),
    roivCmipSet(0x0104),
    roivCmipConfirmedSet(0x0105),
    roivCmipAction(0x0106),
    roivCmipConfirmedAction(0x0107),
    rorsCmipConfirmedEventReport(0x0201),
    rorsCmipGet(0x0203),
    rorsCmipConfirmedSet(0x0205),
    rorsCmipConfirmedAction(0x0207),
    roer(0x0300),
    rorj(0x0400),

    unknown(0);

    public final int code;

    ChoiceType(int code) {
        this.code = code;
    }

    public ByteArray toByteArray() {
        return ByteArray.toBigEndian(code, 2);
    }

    /**
     * Scans the constants in declaration order. For example, 0x0207 gives rorsCmipConfirmedAction.
     * Any unlisted code, such as 0x0202, falls back to unknown, whose own code is 0, so
     * fromCode(0) also returns unknown.
     */
    public static ChoiceType fromCode(int code) {
        for (ChoiceType choiceType : ChoiceType.values()) {
            if (choiceType.code == code) {
                return choiceType;
            }
        }
        return unknown;
    }
}
