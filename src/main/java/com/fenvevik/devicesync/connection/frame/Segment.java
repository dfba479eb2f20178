/*
 * Wraps one raw transport chunk and uses FrameHeaderBits to decode its first byte into a packet
 * type and a sequence number. The constructor decodes once and also prepares a one-byte header
 * that keeps the sequence bits and sets the top bit. A segment is valid when it has 1 to 20 bytes
 * and its type and sequence pair up. A begin packet needs sequence 1, or a higher sequence in a
 * full 20-byte chunk. A transfer packet needs a sequence of at least 1.
 */
package com.fenvevik.devicesync.connection.frame;

import com.fenvevik.devicesync.enumeration.PacketType;
import com.fenvevik.devicesync.util.FrameHeaderBits;

public class Segment {
    private byte[] data;
    private byte[] header;
    private byte sequence;
    private PacketType type;

    /**
     * The constructor reads data[0], so an empty array throws before isValid could reject it.
     */
    public Segment(byte[] segmentData) {
        data = segmentData;
        parseHeader();
        encodeHeader();
    }

    private void encodeHeader() {
        // After the cast to byte, only the low eight bits remain: the sequence bits with 0x80 set,
        // which is the type bit that parseHeader maps to ACKNOWLEDGE.
        header = new byte[] { (byte) (FrameHeaderBits.getSequence(data[0]) | 0xffffff80) };
    }

    public byte[] getHeader() {
        return header;
    }

    public byte[] getData() {
        return data;
    }

    public PacketType getType() {
        return type;
    }

    public boolean isValidSequence() {
        boolean isValidSequence = false;

        // ACKNOWLEDGE, NOT_ACKNOWLEDGE and UNKNOWN match no case and stay invalid.
        switch (type) {
            case BEGIN_SEQUENCE:
                // For example, a begin packet with sequence 3 passes only when it is exactly 20
                // bytes long.
                if ((sequence > 0x01 && data.length == 20) || sequence == 0x01)
                    isValidSequence = true;
                break;
            case TRANSFER:
                if (sequence >= 0x01)
                    isValidSequence = true;
                break;
        }

        return isValidSequence;
    }

    public boolean isValid() {
        // 1 or more bytes
        // max length of 20 bytes
        // matching sequence type and number
        return data.length > 0 && data.length <= 20 && isValidSequence();
    }

    public void parseHeader() {
        final byte packetType = FrameHeaderBits.getPacketType(data[0]);
        sequence = FrameHeaderBits.getSequence(data[0]);

        switch (packetType) {
            // The labels are cast to byte because packetType is a byte; 0x80 and 0xc0 therefore
            // match as negative values.
            case (byte) 0x80:
                type = PacketType.ACKNOWLEDGE;
                break;
            case (byte) 0xc0:
                type = PacketType.NOT_ACKNOWLEDGE;
                break;
            case (byte) 0x40:
                type = PacketType.TRANSFER;
                break;
            case (byte) 0x00:
                type = PacketType.BEGIN_SEQUENCE;
                break;
            default:
                type = PacketType.UNKNOWN;
        }
    }
}
