/*
 * Holds one GATT characteristic supplied through setCharacteristic, which starts as null, and
 * offers read, write and change hooks with empty bodies, so a subclass overrides only the events
 * it needs.
 */
package com.fenvevik.devicesync.model;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Callback to capture {@link BluetoothGattCharacteristic BluetoothGattCharacteristics} from an
 * operation against a remote BLE device.
 */

public class GattCharacteristicCallback {
    private BluetoothGattCharacteristic characteristic;

    public GattCharacteristicCallback() {
        this.characteristic = null;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public void onCharacteristicChanged(BluetoothGattCharacteristic newCharacteristic) {
    }

    public void onCharacteristicWrite(BluetoothGattCharacteristic newCharacteristic) {
    }

    public void setCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public void onCharacteristicRead(BluetoothGattCharacteristic readCharacteristic) {
    }
}
