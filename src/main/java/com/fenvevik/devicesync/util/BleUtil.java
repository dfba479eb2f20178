package com.fenvevik.devicesync.util;

/**
 * Byte helpers for the meter protocol and Bluetooth advertisements.
 */
public final class BleUtil {
    /**
     * Advertisement field type that carries the Security Manager TK value.
     */
    private static final int SECURITY_MANAGER_TK = 0x10;

    private BleUtil() {
    }

    /**
     * Reads the bytes as an unsigned little-endian number, e.g. {0x34, 0x12} gives 0x1234.
     */
    public static int bytesToIntLe(byte[] bytes) {
        return bytesToInt(bytes, true);
    }

    /**
     * The result is unsigned for up to 3 bytes. A 4th byte reaches the sign bit, and beyond 4
     * bytes the high bytes are lost. E.g. {0x12, 0x34} big-endian gives 0x1234.
     */
    public static int bytesToInt(byte[] bytes, boolean littleEndian) {
        int value = 0;
        for (int i = 0; i < bytes.length; i++) {
            // The mask stops sign extension, e.g. byte 0xFF adds 255, not -1.
            int b = bytes[littleEndian ? bytes.length - 1 - i : i] & 0xFF;
            value = (value << 8) | b;
        }
        return value;
    }

    /**
     * Parses pairs of hex digits, e.g. "0aFF" gives {0x0A, 0xFF}.
     */
    public static byte[] hexToBytes(String hex) {
        // An odd length drops the last digit; a pair that is not hex throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Returns the bytes in reverse order in a new array, or null for null.
     */
    public static byte[] reverseBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversed[i] = bytes[bytes.length - 1 - i];
        }
        return reversed;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Two upper-case digits per byte; %X prints a negative byte unsigned, e.g. -1 as FF.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /**
     * The out-of-band pairing key a meter advertises: the Security Manager TK field of its scan
     * record, or null when the record has none.
     */
    public static byte[] getOobKey(byte[] scanData) {
        int i = 0;
        // Each field is a length byte, then a type byte and length - 1 data bytes; the length
        // counts the type byte.
        while (scanData != null && i + 1 < scanData.length) {
            int length = scanData[i] & 0xFF;
            // A zero length ends the scan, and so does a field that runs past the end of the
            // record.
            if (length == 0 || i + 1 + length > scanData.length) {
                break;
            }
            if ((scanData[i + 1] & 0xFF) == SECURITY_MANAGER_TK) {
                // A TK field of length 1 yields an empty key, not null.
                byte[] key = new byte[length - 1];
                System.arraycopy(scanData, i + 2, key, 0, key.length);
                return key;
            }
            // Skips the length byte and the field it counts, e.g. length 3 at i = 0 moves to i =
            // 4.
            i += length + 1;
        }
        return null;
    }
}
