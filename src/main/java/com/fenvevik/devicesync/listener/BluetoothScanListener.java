package com.fenvevik.devicesync.listener;

import android.bluetooth.BluetoothDevice;

/**
 * This interface provides callbacks for events related to BLE interface.
 *
 */
public interface BluetoothScanListener {

    /**
     * Indicates that a BLE scanning has been started.
     */
    void onScanStarted();

    /**
     * Indicates that a Bluetooth Device has been detected.
     *
     * @param btDevice the detected Bluetooth Device
     */
    void onDeviceDetected(BluetoothDevice btDevice);

    /**
     * Indicates that a Bluetooth Device is bonded.
     *
     * @param btDevice the bonded Bluetooth Device
     */
    void onDeviceBonded(BluetoothDevice btDevice);

    /**
     * Indicates that a Bluetooth Device is lost.
     *
     * @param btDevice the lost Bluetooth Device
     */
    void onDeviceLost(BluetoothDevice btDevice);
}
