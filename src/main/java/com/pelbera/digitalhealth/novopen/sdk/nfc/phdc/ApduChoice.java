/*
 * A Choice whose type is an ApduType's code, keeping the enum beside the int.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.phdc;

public class ApduChoice extends Choice {
    public final ApduType apduType;

    public ApduChoice(ApduType apduType, int length) {
        super(apduType.code, length);
        this.apduType = apduType;
    }
}
