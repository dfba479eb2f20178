/*
 * Pairs an attribute id with its raw value bytes; no decoding happens here.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.phdc;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;

import java.io.Serializable;
import java.util.Objects;

public class MdcObjectAttribute implements Serializable {
    private final MdcPartObj id;

    private final ByteArray value;

    public MdcObjectAttribute(MdcPartObj id, ByteArray value) {
        this.id = id;
        this.value = value;
    }

    public MdcPartObj getId() {
        return id;
    }

    public ByteArray getValue() {
        return value;
    }

    /**
     * Takes the bytes before the id, the reverse of the constructor's order, and only wraps them.
     */
    public static MdcObjectAttribute fromBytes(final ByteArray bytes, final MdcPartObj mdcPartObj) {
        return new MdcObjectAttribute(mdcPartObj, bytes);
    }

    @Override
    public String toString() {
        // The value prints as hex.
        return "\n  MdcObjectAttribute{" +
                "id=" + id +
                ", value=" + value.toHex() +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MdcObjectAttribute that = (MdcObjectAttribute) o;
        // Ids compare by enum identity. Two attributes read with different unlisted codes are
        // equal when their bytes match, since fromCode turned both into UNKNOWN.
        return id == that.id &&
                Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, value);
    }
}
