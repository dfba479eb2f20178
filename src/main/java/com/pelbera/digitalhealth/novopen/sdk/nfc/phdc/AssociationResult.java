/*
 * Names the association result codes, each exposing its value through the public code field.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.phdc;

public enum AssociationResult {
    ACCEPTED(0),
    ACCEPTED_UNKNOWN_CONFIG(3),
    REJECTED_UNKNOWN(6);
    public final int code;

    AssociationResult(int code) {
        this.code = code;
    }
}
