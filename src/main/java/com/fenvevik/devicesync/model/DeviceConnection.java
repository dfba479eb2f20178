/*
 * Tracks one scanned Bluetooth device across connection attempts. The advertisement bytes and the
 * device are fixed at construction, while callers update the GATT handle, the connected flag and
 * the attempt counter as connecting proceeds.
 */
package com.fenvevik.devicesync.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import java.lang.ref.WeakReference;

public class DeviceConnection {
    private final BluetoothDevice device;
    private int connectAttempts = 0;
    private boolean connected;
    /**
     * Held weakly, so this object does not keep the GATT client alive on its own.
     */
    private WeakReference<BluetoothGatt> gatt;
    private final byte[] scanData;

    public DeviceConnection(byte[] scanData, BluetoothDevice device) {
        this.scanData = scanData;
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = new WeakReference<>(gatt);
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Returns null both before setGatt has been called and after the referenced GATT object has
     * been garbage-collected.
     */
    public BluetoothGatt getGatt() {
        return gatt != null ? gatt.get() : null;
    }

    public int getConnectAttempts() {
        return connectAttempts;
    }

    public byte[] getScanData() {
        return scanData;
    }

    public void incrementConnectAttempts() {
        connectAttempts++;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public String toString(){
        return device.getAddress() + " => " + device.getName();
    }
}
