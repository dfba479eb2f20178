/*
 * Wraps a byte array as an immutable value with hex parsing, big-endian integer packing and
 * reading, slicing and concatenation. Every operation returns a new ByteArray; the private
 * constructor copies its input only when copyBytes is true, as the public byte factory and the
 * package constructor request, while internal paths hand over freshly built arrays without
 * copying. getBytes returns a copy, so the wrapped array is never exposed. Equality and hash use
 * the contents.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ByteArray implements Serializable {

    /**
     * Passing zero as size to toBigEndian means trimming leading zero bytes instead of keeping a
     * fixed width.
     */
    private static final int IGNORE_SIZE_ARGUMENT = 0;
    private final byte[] mBytes;
    private static final char[] BASE_32_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".toCharArray();

    /**
     * Writes value as four big-endian bytes and keeps the last size of them, so higher bytes are
     * dropped: 0x012345 with size 2 gives 23 45.
     */
    public static ByteArray toBigEndian(final int value, final int size) {
        if (size > 4) {
            throw new IllegalArgumentException("size should be between 1 and 4");
        }
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(value);
        byte[] valueBytes = buffer.array();
        int start = valueBytes.length - size;
        // With size zero, 0x0102 gives 01 02 and 0 gives a single 00, since the loop stops at the
        // final byte.
        if (size == IGNORE_SIZE_ARGUMENT) {
            //ignore provided size parameter, strip leading empty elements but keep at least one
            start = IGNORE_SIZE_ARGUMENT;
            while (start < valueBytes.length - 1 && valueBytes[start] == 0) {
                start++;
            }
        }
        return ByteArray.of(valueBytes).copyOfRange(start, valueBytes.length);
    }

    /**
     * Parses colon-separated hex pairs, so "0A:FF" gives 0A FF; each part goes through
     * Integer.parseInt in base 16 and is narrowed to a byte.
     */
    public static ByteArray of(final String hexValue) {
        return of(hexValue, ":");
    }

    public static ByteArray of(final String hexValue, final String separator) {
        String[] hexValues = hexValue.split(separator);
        return fromHexValues(hexValues);
    }

    private static ByteArray fromHexValues(String[] hexValues) {
        byte[] bytes = new byte[hexValues.length];
        for (int i = 0; i < hexValues.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexValues[i], 16);
        }
        return new ByteArray(false, bytes);
    }

    /**
     * Keeps only the low eight bits of each int, so 255 becomes the byte -1 and 256 becomes 0.
     */
    public static ByteArray of(final int... bytes) {
        byte[] byteArray = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            byteArray[i] = (byte) bytes[i];
        }
        return new ByteArray(false, byteArray);
    }

    public static ByteArray of(final byte... mBytes) {
        return new ByteArray(mBytes);
    }

    ByteArray(final byte... bytes) {
        this(true, bytes);
    }

    private ByteArray(final boolean copyBytes, final byte... mBytes) {
        if (mBytes == null) {
            throw new IllegalArgumentException("mBytes can not be null");
        }
        if (copyBytes) {
            final byte[] newBytes = new byte[mBytes.length];
            System.arraycopy(mBytes, 0, newBytes, 0, newBytes.length);
            this.mBytes = newBytes;
        } else {
            this.mBytes = mBytes;
        }
    }


    /**
     * Prepends the length as two big-endian bytes, so three data bytes become 00 03 followed by
     * the data.
     */
    public ByteArray withLengthPrefix() {
        ByteArray lengthArray = toBigEndian(getLength(), 2);
        return lengthArray.concat(this);
    }

    public byte[] getBytes() {
        byte[] output = new byte[mBytes.length];
        System.arraycopy(this.mBytes, 0, output, 0, output.length);
        return output;
    }

    public ByteArray copyOfRange(int from) {
        return copyOfRange(from, getLength());
    }

    /**
     * A from beyond the length throws, while a to beyond it pads with zero bytes, as
     * Arrays.copyOfRange does.
     */
    public ByteArray copyOfRange(int from, int to) {
        byte[] bytes = Arrays.copyOfRange(mBytes, from, to);
        return new ByteArray(false, bytes);
    }

    public ByteArray concat(int... bytes) {
        return concat(ByteArray.of(bytes));
    }

    public ByteArray concat(byte... bytes) {
        return concat(ByteArray.of(bytes));
    }


    public ByteArray concat(ByteArray last) {
        if (last == null) {
            throw new IllegalArgumentException("last must not be null");
        }
        byte[] newMBytes = new byte[getLength() + last.getLength()];
        System.arraycopy(mBytes, 0, newMBytes, 0, getLength());
        System.arraycopy(last.getBytes(), 0, newMBytes, getLength(), last.getLength());
        return new ByteArray(false, newMBytes);
    }

    public ByteArray reverse() {
        byte[] newBytes = new byte[getLength()];
        for (int index = 0; index < newBytes.length; index++) {
            newBytes[index] = mBytes[newBytes.length - 1 - index];
        }
        return ByteArray.of(newBytes);
    }

    /**
     * Decodes asciiSize bytes starting at offset using UTF-8.
     */
    public String asAscii(int offset, int asciiSize) {
        return new String(copyOfRange(offset, offset + asciiSize).getBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Combines all bytes with the first one most significant; four bytes with the top bit set give
     * a negative int.
     */
    public int asBigEndian() {
        if (getLength() > 4) {
            throw new IllegalStateException("cannot create big endian on array greater than 4");
        }
        return asBigEndian(getLength());
    }

    public int asUInt16BigEndian(int offset) {
        if (offset < 0) {
            throw new IllegalStateException("offset can not be negative");
        } else if (getLength() < offset + 2) {
            throw new IllegalStateException("not enough bytes ");
        }
        // The two leading zero bytes keep the result unsigned, from 0 to 65535.
        byte[] byteArray = new byte[4];
        byteArray[0] = 0;
        byteArray[1] = 0;
        byteArray[2] = this.mBytes[offset];
        byteArray[3] = this.mBytes[offset + 1];
        return ByteBuffer.wrap(byteArray).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    public int asInt32BigEndian(int offset) {
        if (offset < 0) {
            throw new IllegalStateException("offset can not be negative");
        } else if (getLength() < offset + 4) {
            throw new IllegalStateException("not enough bytes ");
        }
        return copyOfRange(offset, offset + 4).asBigEndian();
    }

    /**
     * Reads the last count bytes: the byte at length minus count is shifted by (count-1)*8 and
     * OR-ed with the rest, so 01 02 03 gives 0x010203.
     */
    private int asBigEndian(int count) {
        if (count == 0) {
            return 0;
        }
        int index = getLength() - count;
        if (count == 1) {
            return asUnsignedInt(index);
        }
        return (asUnsignedInt(index) << ((count - 1) * 8)) | asBigEndian(count - 1);
    }

    /**
     * Masking with 0xFF turns a signed byte such as -1 into 255.
     */
    public int asUnsignedInt(final int i) {
        return mBytes[i] & 0xFF;
    }

    public int getLength() {
        return mBytes.length;
    }

    public String toBase32() {
        char[] base32Encoded = new char[getLength()];
        for (int index = 0; index < getLength(); index++) {
            base32Encoded[index] = BASE_32_CHARS[mBytes[index] & 0xFF];
        }
        return new String(base32Encoded);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ByteArray byteArray = (ByteArray) o;
        return Arrays.equals(mBytes, byteArray.mBytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mBytes);
    }

    /**
     * Formats like [0x0A, 0xFF]; negative bytes print as their unsigned value.
     */
    public String toHex() {
        final String[] hexValue = new String[mBytes.length];
        for (int i = 0; i < mBytes.length; i++) {
            hexValue[i] = String.format("0x%02X", mBytes[i]);
        }
        return Arrays.toString(hexValue);
    }

    public String toAsciiString() {
        return new String(mBytes, StandardCharsets.US_ASCII);
    }

    @Override
    public String toString() {
        return "ByteArray{" +
                "mBytes=" + Arrays.toString(mBytes) +
                '}';
    }

}
