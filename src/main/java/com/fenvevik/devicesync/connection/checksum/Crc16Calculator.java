package com.fenvevik.devicesync.connection.checksum;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * CRC-16 with polynomial 0x1021 and initial value 0xFFFF. Bits are fed most-significant first and
 * there is no final XOR.
 */
public class Crc16Calculator {
    private static final int POLY = 0x1021;

    private byte[] toLittleEndianBytes(int n) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(n);
        // Only the low two bytes are kept, low byte first. For example, CRC 0x1234 gives {0x34,
        // 0x12}.
        return new byte[] {b.array()[0], b.array()[1]};
    }

    /**
     * Validates whether the CRC value supplied matches that of the supplied payload
     * @param payload Data the CRC is computed over
     * @param expectedCrc CRC (little endian format)
     * @return true if the computed CRC equals the expected one
     */
    public boolean verifyCrc(byte[] payload, byte[] expectedCrc) {
        // Comparison is byte by byte, so expectedCrc must be low byte first. A length other than 2
        // always fails.
        byte[] actualCrc = computeCrc(payload);
        if(actualCrc.length != expectedCrc.length){
            return false;
        }

        for(int i = 0; i < actualCrc.length; i++){

            if(actualCrc[i] != expectedCrc[i]){
                return false;
            }
        }
        return true;
    }

    public byte[] computeCrc(byte[] payload) {
        // initial value
        int crc = 0xFFFF;
        for (byte b : payload) {
            for (int i=0; i<8; i++) {
                // Each payload bit is XORed with the CRC's top bit before the shift decides
                // whether to apply the polynomial.
                boolean bit = ((b >> (7-i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) crc ^= POLY;
            }
        }

        // Since the product of all the shifts and XORs left some bits above position 15, we
        // mask them off
        crc &= 0xFFFF;

        // An empty payload yields {0xFF, 0xFF}.
        return toLittleEndianBytes(crc);
    }
}
