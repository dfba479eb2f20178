/*
 * Represents one NDEF record whose type is "PHD": a six-byte header, a PHD header value at offset
 * 6, and the PHD data from offset 7 on. One constructor parses and validates received bytes. The
 * other builds a record from an APDU type and payload. toByteArray joins the parts back together.
 * Subclasses parse their own fields from getPhdData.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.file;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ApduChoice;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ApduType;

import java.io.Serializable;
import java.util.Objects;

public class NDEFFile implements Serializable {

    /**
     * validate checks the received header against these two constants, and the building
     * constructor writes them into new headers.
     */
    static final ByteArray FIRST_BYTES = ByteArray.of(0xD1, 0x03);
    static final ByteArray LAST_BYTES = ByteArray.of('P', 'H', 'D');
    private final ByteArray header;
    private final int phdHeader;
    private final ByteArray phdData;
    private final ApduChoice apduChoice;

    public NDEFFile(ByteArray byteArray) {
        NDEFFile.validate(byteArray);
        // Bytes 0 to 5 are checked by validate except byte 2, which is kept as received.
        this.header = byteArray.copyOfRange(0, 6);
        this.phdHeader = byteArray.asUnsignedInt(6);
        // With more than eight bytes, the APDU type and length are read at offsets 7 and 9.
        // Otherwise apduChoice stays null, so getApduChoice can return null.
        if (byteArray.getLength() > 8) {
            ApduType apduType = ApduType.fromCode(byteArray.asUInt16BigEndian(7));
            this.apduChoice = new ApduChoice(apduType, byteArray.asUInt16BigEndian(9));
        } else {
            apduChoice = null;
        }

        // phdData keeps the APDU type and length at its start, which is why subclasses begin
        // parsing at offset 4 or later.
        this.phdData = byteArray.copyOfRange(7);
    }

    public NDEFFile(ApduType apduType, int phdHeader, ByteArray phdData) {
        // phdData.getLength() is taken before the prefix is added, so the APDU length counts the
        // payload only.
        this.apduChoice = apduType != null ? new ApduChoice(apduType, phdData.getLength()) : null;
        this.phdHeader = phdHeader;
        if (apduChoice != null) {
            phdData = apduChoice.toByteArray().concat(phdData);
        }
        this.phdData = phdData;
        // The +1 counts the phdHeader value that toByteArray places between the header and
        // phdData.
        this.header = FIRST_BYTES.concat(phdData.getLength() + 1).concat(LAST_BYTES);
    }

    public ByteArray getHeader() {
        return header;
    }

    public int getPhdHeader() {
        return phdHeader;
    }

    public ByteArray getPhdData() {
        return phdData;
    }

    public ApduChoice getApduChoice() {
        return apduChoice;
    }

    /**
     * Header, phdHeader and phdData are joined in the same order the parsing constructor reads
     * them.
     */
    public ByteArray toByteArray() {
        return header.concat(phdHeader).concat(phdData);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NDEFFile ndefFile = (NDEFFile) o;
        return phdHeader == ndefFile.phdHeader &&
                Objects.equals(header, ndefFile.header) &&
                Objects.equals(phdData, ndefFile.phdData) &&
                Objects.equals(apduChoice, ndefFile.apduChoice);
    }

    @Override
    public int hashCode() {
        return Objects.hash(header, phdHeader, phdData, apduChoice);
    }

    private static void validate(ByteArray bytes) {
        // Fewer than seven bytes cannot hold the header plus the phdHeader at offset 6.
        if (bytes.getLength() < 7) {
            throw new IllegalArgumentException("Not a valid NDEFFile Header");
        }
        ByteArray first = bytes.copyOfRange(0, 2);
        if (!first.equals(FIRST_BYTES)) {
            throw new IllegalArgumentException("Not a valid NDEFFile Header");
        }
        ByteArray last = bytes.copyOfRange(3, 6);
        if (!last.equals(LAST_BYTES)) {
            throw new IllegalArgumentException("Not a valid NDEFFile Header");
        }
    }
}
