/*
 * Holds an immutable type and length pair, which is written as four bytes and compared by value.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.phdc;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;

import java.io.Serializable;
import java.util.Objects;

public class Choice implements Serializable {

    public final int type;
    public final int length;

    public Choice(int type, int length) {
        this.type = type;
        this.length = length;
    }

    public Choice(ChoiceType type, int length) {
        this(type.code, length);
    }

    /**
     * Writes type first, then length, each as two big-endian bytes. For example, type 0x0207 with
     * length 0x0010 gives 02 07 00 10.
     */
    public ByteArray toByteArray() {
        return ByteArray.toBigEndian(type, 2).concat(ByteArray.toBigEndian(length, 2));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class test means an ApduChoice never equals a plain Choice with the same type
        // and length.
        if (o == null || getClass() != o.getClass()) return false;
        Choice choice = (Choice) o;
        return type == choice.type &&
                length == choice.length;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, length);
    }

    @Override
    public String toString() {
        // Both numbers print as hex without a prefix.
        return "Choice{" +
                "type=" + Integer.toHexString(type) +
                ", length=" + Integer.toHexString(length) +
                '}';
    }
}
