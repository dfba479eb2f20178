package com.fenvevik.devicesync.util;

/**
 * Fields of a segment's header byte: the packet type in the top two bits, the sequence number in
 * the low six.
 */
public final class FrameHeaderBits {
    private FrameHeaderBits() {
    }

    public static byte getPacketType(byte header) {
        // The bits stay in place, not shifted. E.g. header 0xC5 gives type 0xC0 (as a byte, -64)
        // and sequence 5.
        return (byte) (header & 0xC0);
    }

    public static byte getSequence(byte header) {
        return (byte) (header & 0x3F);
    }

    public static int toUnsignedInt(byte value) {
        return value & 0xFF;
    }
}
