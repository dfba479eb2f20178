package com.dortalia.fat12;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * One framed record of the file: a big-endian length N that counts its own two bytes and the
 * payload, N - 2 payload bytes, then a big-endian checksum, the sum of the payload bytes.
 */
public class IBFRecord {
    private final byte[] payload;

    IBFRecord(byte[] payload) {
        this.payload = payload;
    }

    /**
     * Returns null at the end of the file; a record cut short or with a wrong checksum throws.
     */
    static IBFRecord read(InputStream in) throws IOException {
        // The first byte is read directly so that an end of file between records returns null.
        // Once a record has started, DataInputStream throws EOFException on any shortfall.
        int high = in.read();
        if (high < 0) return null;
        // DataInputStream adds no buffering, so it takes only this record's bytes from in. It is
        // not closed, because that would close in.
        DataInputStream data = new DataInputStream(in);
        // For example, the bytes 0x00 0x05 give length 5 and 3 payload bytes.
        int length = (high << 8) | data.readUnsignedByte();
        // A length under 2 would make the payload size negative.
        if (length < 2) {
            throw new IOException("invalid record length " + length);
        }
        byte[] payload = new byte[length - 2];
        data.readFully(payload);
        int sum = 0;
        // Bytes are summed unsigned and the total is compared mod 65536; a payload of 0x01 0xFF
        // sums to 256, which matches a checksum of 0x0100.
        for (byte b : payload) sum += b & 0xFF;
        int checksum = data.readUnsignedShort();
        if ((sum & 0xFFFF) != checksum) {
            throw new IOException("checksum " + checksum + " does not match " + (sum & 0xFFFF));
        }
        return new IBFRecord(payload);
    }

    public Iterator iterator() {
        return new Iterator(payload);
    }

    /**
     * Reads the payload's fields in order; each call moves past the bytes it reads. Reading past
     * the end throws BufferUnderflowException.
     */
    public static class Iterator {
        private final ByteBuffer buffer;

        Iterator(byte[] payload) {
            buffer = ByteBuffer.wrap(payload);
        }

        public void skip(int count) {
            // If fewer than count bytes remain, this throws BufferUnderflowException and leaves
            // the position where it was.
            buffer.get(new byte[count]);
        }

        public int nextUnsignedByte() {
            return buffer.get() & 0xFF;
        }

        public int nextUnsignedBEShort() {
            // The buffer's byte order persists between reads, so every read sets the order it
            // needs.
            return buffer.order(ByteOrder.BIG_ENDIAN).getShort() & 0xFFFF;
        }

        public int nextUnsignedLEShort() {
            return buffer.order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
        }

        public int nextSignedLEShort() {
            return buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
        }

        public int nextSignedBEInt() {
            return buffer.order(ByteOrder.BIG_ENDIAN).getInt();
        }

        public int nextSignedLEInt() {
            return buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
        }

        public long nextUnsignedLEInt() {
            // The mask keeps the value unsigned, so FF FF FF FF gives 4294967295.
            return nextSignedLEInt() & 0xFFFFFFFFL;
        }

        /**
         * A field of length bytes holding zero-terminated text; the whole field is passed.
         */
        public String nextString(int length) {
            byte[] field = new byte[length];
            buffer.get(field);
            // Text stops at the first zero byte; with no zero byte it takes the whole field.
            int end = 0;
            while (end < length && field[end] != 0) end++;
            // ISO-8859-1 maps each byte to one character, so decoding never fails.
            return new String(field, 0, end, StandardCharsets.ISO_8859_1);
        }

        /**
         * Day and month as single bytes, then a little-endian year.
         */
        public Date nextDate() {
            int day = nextUnsignedByte();
            int month = nextUnsignedByte();
            // Date takes year, month, day, the reverse of the order the file stores them in.
            return new Date(nextUnsignedLEShort(), month, day);
        }

        /**
         * A date as nextDate reads it, then a time as IBFTime reads it.
         */
        public DateTime nextDateTime() {
            Date date = nextDate();
            Time time = new IBFTime(this);
            return new DateTime(date.year, date.month, date.day, time.hour, time.minute, time.second);
        }
    }
}
