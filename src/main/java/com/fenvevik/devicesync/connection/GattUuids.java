/*
 * Builds the GATT characteristic UUIDs once, when the class loads, by parsing the text of
 * StringKey entries.
 */
package com.fenvevik.devicesync.connection;

import com.fenvevik.devicesync.b.StringKey;

import java.util.UUID;

/**
 * Exposes known {@link UUID}s for Gatt characteristics.
 */
public class GattUuids {

    /**
     * If any text is not a valid UUID, UUID.fromString throws, and class initialization then fails
     * with ExceptionInInitializerError.
     */
    public static final UUID glucoseMeasurement =
            UUID.fromString(StringKey.GLUCOSE_MEASUREMENT.getString());

    public static final UUID recordAccessControlPoint =
            UUID.fromString(StringKey.RECORD_ACCESS_CONTROL_POINT.getString());
    public static final UUID clientCharacteristicConfig =
            UUID.fromString(StringKey.CLIENT_CHARACTERISTIC_CONFIGURATION.getString());

    /**
     * The scanner queues serialNumber, modelNumber and manufacturerName in that order, and
     * GattCallback stores the value read for each one.
     */
    public static final UUID manufacturerName =
            UUID.fromString(StringKey.MANUFACTURER_NAME.getString());
    public static final UUID serialNumber =
            UUID.fromString(StringKey.SERIAL_NUMBER.getString());
    public static final UUID softwareRevision =
            UUID.fromString(StringKey.SOFTWARE_REVISION.getString());
    public static final UUID modelNumber =
            UUID.fromString(StringKey.MODEL_NUMBER.getString());

    public static final UUID bridgeRx =
            UUID.fromString(StringKey.BRIDGE_RX.getString());
    public static final UUID bridgeTx =
            UUID.fromString(StringKey.BRIDGE_TX.getString());
}
