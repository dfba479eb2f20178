/*
 * Parses the GATT service UUIDs from StringKey text when the class loads.
 */
package com.fenvevik.devicesync.connection;

import com.fenvevik.devicesync.b.StringKey;

import java.util.UUID;

/**
 * Exposes known {@link UUID}s for Gatt services.
 */
public class ServiceUuids {

    /**
     * GattCallback looks up this service after discovery and reads the scanner's queued
     * characteristics from it.
     */
    public static final UUID deviceInfo =
            UUID.fromString(StringKey.DEVICE_INFO.getString());
    public static final UUID serialUuid;

    static {
        UUID.fromString(StringKey.GLUCOSE_INFO.getString());
        serialUuid = UUID.fromString(StringKey.SERIAL.getString());
    }
}
