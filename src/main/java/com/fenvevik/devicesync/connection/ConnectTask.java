package com.fenvevik.devicesync.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.fenvevik.devicesync.model.DeviceConnection;

/**
 * Task responsible for initiating the {@link BluetoothGattCallback} for a given
 * {@link DeviceConnection}.
 */
class ConnectTask implements Runnable {

  final BleDeviceScanner scanner;
  final DeviceConnection deviceConnection;

  /**
   * ConnectTask constructor.
   *
   * @param scanner the {@link BleDeviceScanner} which owns this ConnectTask.
   * @param deviceConnection the {@link DeviceConnection} for this ConnectTask.
   */
  ConnectTask(BleDeviceScanner scanner, DeviceConnection deviceConnection) {
    this.scanner = scanner;
    this.deviceConnection = deviceConnection;
  }

  /**
   * Connects the bluetooth device for this ConnectTask to its respective
   * {@link GattCallback}.
   */
  @Override
  public void run() {
    // autoConnect is false, so this is a direct connection attempt rather than a background one.
    BluetoothDevice bluetoothDevice = deviceConnection.getDevice();
    BluetoothGatt gatt = bluetoothDevice.connectGatt(scanner.context, false,
        new GattCallback(this, bluetoothDevice));

    // The gatt is stored so stop() can close it.
    deviceConnection.setGatt(gatt);
  }
}
