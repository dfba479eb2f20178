/*
 * Reads a ByteArray sequentially through a moving offset: every read returns data at the offset
 * and then advances it by the number of bytes consumed, and isEndOfFile reports when the offset
 * has reached or passed the end.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc;

public class ByteArrayReader {
    private final ByteArray byteArray;
    private int offset;

    public ByteArrayReader(final ByteArray byteArray) {
        this(byteArray, 0);
    }

    public ByteArrayReader(final ByteArray byteArray, final int initialOffset) {
        this.byteArray = byteArray;
        this.offset = initialOffset;
    }

    public int readUInt16() {
        int value = byteArray.asUInt16BigEndian(offset);
        skip(2);
        return value;
    }

    public int readUInt32() {
        int value = byteArray.asInt32BigEndian(offset);
        skip(4);
        return value;
    }

    public ByteArray copyOfRange() {
        final ByteArray data = byteArray.copyOfRange(offset);
        this.offset = byteArray.getLength();
        return data;
    }

    public ByteArray copyOfRange(int length) {
        ByteArray data = byteArray.copyOfRange(offset, offset + length);
        skip(length);
        return data;
    }

    /**
     * No bounds check here; a later read past the end throws IllegalStateException from ByteArray.
     */
    public void skip(int length) {
        offset += length;
    }

    public boolean isEndOfFile() {
        return offset >= byteArray.getLength();
    }
}
