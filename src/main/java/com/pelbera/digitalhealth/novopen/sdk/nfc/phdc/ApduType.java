/*
 * Maps APDU type codes to named constants. fromCode scans them in declaration order.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.phdc;

public enum ApduType {
    AssociationRequest(0xE200),
    AssociationResponse(0xE300),
    AssociationReleaseRequest(0xE400),
    AssociationReleaseResponse(0xE500),
    AssociationAbort(0xE600),
    PresentationAPDU(0xE700),
    /**
     * Integer.MIN_VALUE lies outside the 16-bit range, so no 16-bit code matches it. fromCode
     * returns it for any unlisted code, for example 0xE100.
     */
    UNKNOWN(Integer.MIN_VALUE);

    public final int code;

    ApduType(int code) {
        this.code = code;
    }

    public static ApduType fromCode(int code) {
        for (ApduType apduType : ApduType.values()) {
            if (apduType.code == code) {
                return apduType;
            }
        }
        return UNKNOWN;
    }
}
