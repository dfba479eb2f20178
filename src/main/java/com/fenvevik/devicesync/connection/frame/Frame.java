/*
 * Holds a framed message payload and checks its structure. Incoming segments are appended in
 * order. The first segment's leading byte is kept in firstByte, and every segment loses that
 * leading byte before its remaining bytes are joined on. A payload counts as complete when four
 * things hold: it starts with 0x02, its second byte equals its length, the third-from-last byte is
 * 0x03, and the last two bytes match the CRC of everything before them. Subclasses fill the
 * payload directly and reuse the segment list.
 */
package com.fenvevik.devicesync.connection.frame;

import com.fenvevik.devicesync.connection.checksum.Crc16Calculator;
import com.fenvevik.devicesync.util.FrameHeaderBits;

import java.util.ArrayList;
import java.util.Arrays;

public class Frame {
    /**
     * Set to 1 by the constructor; subclasses replace it with a computed count.
     */
    protected int segmentCount;
    protected byte firstByte;
    protected byte[] payload = null;
    /**
     * Decides whether an append starts a new payload (count becomes 1) or extends the existing
     * one. Reset it before reusing a frame for another message.
     */
    protected int receivedCount = 0;
    protected ArrayList<Segment> segments;

    public Frame() {
        segments = new ArrayList<>();
        setSegmentCount(1);
    }

    public void setSegmentCount(int value) {
        segmentCount = value;
    }

    public void appendSegment(Segment segment) {
        receivedCount++;
        // Strips the header byte, so a one-byte segment adds no payload bytes.
        byte[] newData = Arrays.copyOfRange(segment.getData(), 1, segment.getData().length);
        // The first append always assigns payload, so payload is non-null by the time any
        // concatenation runs.
        if (receivedCount > 1) {
            int newSize = newData.length;
            int oldDataSize = payload.length;
            byte[] combined = new byte[newSize + oldDataSize];

            System.arraycopy(payload, 0, combined, 0, oldDataSize);
            System.arraycopy(newData, 0, combined, oldDataSize, newSize);

            payload = combined;
        } else {
            // Keep the header byte of the first segment
            firstByte = segment.getData()[0];
            payload = newData;
        }
    }

    public byte[] getPayload() {
        return payload;
    }

    public int length() {
        if (payload != null) {
            return payload.length;
        } else {
            return 0;
        }
    }

    public int calculateSegmentCount() {
        // Length plus one, divided by 20 and rounded up. For example, a 25-byte payload gives
        // ceil(26/20) = 2.
        return (int) Math.ceil(((double) length() + 1) / (double) 20);
    }

    public boolean hasValidChecksum() {
        // verifyCrc compares byte by byte with the little-endian CRC, so the second-to-last byte
        // is checked against the CRC's low-order byte. Needs a non-null payload of at least two
        // bytes.
        byte crcHigh = payload[payload.length - 2];
        byte crcLow = payload[payload.length - 1];
        return new Crc16Calculator()
                .verifyCrc(Arrays.copyOf(payload, payload.length -2), new byte[]{crcHigh, crcLow});
    }

    public boolean hasEndMarker() {
        // end marker precedes the two Crc bytes
        return payload[payload.length - 3] == 0x03;
    }

    public boolean hasValidLength() {
        byte rawLength = payload[1];
        // The length byte is read unsigned, so lengths up to 255 compare correctly; for example,
        // 0xC8 counts as 200.
        int frameLength = FrameHeaderBits.toUnsignedInt(rawLength);
        return payload.length == frameLength;
    }

    public boolean hasStartMarker() {
        return payload[0] == 0x02;
    }

    public boolean isComplete() {
        // The checks short-circuit left to right, and each later one indexes further into the
        // payload. The payload must be non-null and long enough for whichever checks are reached.
        return hasStartMarker() && hasValidLength() && hasEndMarker() && hasValidChecksum();
    }

    public void resetReceivedCount() {
        receivedCount = 0;
    }
}
