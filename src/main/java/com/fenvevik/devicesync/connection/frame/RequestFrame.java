/*
 * Wraps a command's bytes in a frame and splits it in advance into outgoing segments. The
 * constructor lays out the bytes in this order: start marker 0x02, total length, a zero byte, the
 * command, end marker 0x03, and a two-byte CRC over everything before the CRC. It then builds one
 * Segment per computed count. Callers step through the segments with nextSegment, which returns
 * null once they run out, and call rewind to send again from the first.
 */
package com.fenvevik.devicesync.connection.frame;

import com.fenvevik.devicesync.connection.checksum.Crc16Calculator;

import java.util.Arrays;

public class RequestFrame extends Frame {
    private int segmentIndex;
    private Segment currentSegment;

    public RequestFrame(byte[] commandRequest) {
        super();
        segmentIndex = 0;
        // The six extra bytes are the start marker, the length, the zero byte, the end marker and
        // two CRC bytes. For example, a 4-byte command gives a 10-byte payload. The length is cast
        // to a byte, so totals above 255 wrap.
        int composedPayloadLength = commandRequest.length + 2 + 2 + 1 + 1;
        payload = new byte[composedPayloadLength];
        payload[0] = 0x02;
        payload[1] = (byte) composedPayloadLength;
        payload[2] = 0x00;

        int index = 3;
        for (byte value : commandRequest) {
            payload[index++] = value;
        }
        payload[index++] = 0x03;

        // The CRC covers every byte except the two trailing slots it is about to fill.
        final byte[] doubleCrc = new Crc16Calculator().computeCrc(Arrays.copyOf(payload, payload.length - 2));
        payload[index++] = doubleCrc[0];
        payload[index++] = doubleCrc[1];

        setSegmentCount(calculateSegmentCount());

        for (int i = 0; i < segmentCount; i++) {
            segments.add(new Segment(buildSegment(i)));
        }
    }

    // Splits the payload into chunks of up to 19 bytes, each preceded by a header byte
    public byte[] buildSegment(int sequentialNumber) {
        final int MAX_DATA_SIZE_LENGTH = 19;
        // For example, a 25-byte payload gives ceil(25/19) = 2 chunks: bytes 0–18, then bytes
        // 19–24.
        int numSegments = (int) Math.ceil((double) length() / MAX_DATA_SIZE_LENGTH);

        byte[] segment = null;

        // An index at or beyond this chunk count returns null.
        if (sequentialNumber < numSegments) {
            final int payloadOffset = sequentialNumber * MAX_DATA_SIZE_LENGTH;
            final int payloadLength = Math.min(length() - payloadOffset, MAX_DATA_SIZE_LENGTH);
            segment = new byte[payloadLength + 1];
            // The first header carries the chunk count with the top bits clear. Later headers OR
            // 0x40 with their index, so two chunks get the headers 0x02 and 0x41.
            if (sequentialNumber == 0) {
                segment[0] = 0x00;
                segment[0] |= (byte) numSegments;
            } else {
                segment[0] = (byte) (0x40);
                segment[0] |= sequentialNumber;
            }
            System.arraycopy(payload, payloadOffset, segment, 1, payloadLength);
        }

        return segment;
    }

    public Segment nextSegment() {
        // Cleared first, so after the last segment both this method and getCurrentSegment return
        // null.
        currentSegment = null;

        if (segmentIndex < segments.size()) {
            currentSegment = segments.get(segmentIndex);
            segmentIndex++;
        }

        return currentSegment;
    }

    public Segment getCurrentSegment() {
        return currentSegment;
    }

    public void rewind() {
        // Leaves currentSegment as the segment last returned.
        segmentIndex = 0;
    }

}
