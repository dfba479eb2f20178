package com.fenvevik.devicesync.util;

import com.fenvevik.devicesync.b.StringKey;

/**
 * The SDK's symmetric AES key, taken from the native string table as hex digits. Reading it needs
 * the native library.
 */
public final class CryptoKeys {
    /**
     * Read once when the class loads. The first use of aesKey therefore triggers the native
     * lookup, and a failure there fails class initialisation.
     */
    public static final byte[] aesKey = BleUtil.hexToBytes(StringKey.ENCRYPTION_SYMMETRIC_KEY.getString());

    private CryptoKeys() {
    }
}
