package com.fenvevik.devicesync.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.fenvevik.devicesync.b.StringKey;
import com.fenvevik.devicesync.connection.filter.DeviceModelFactory;
import com.fenvevik.devicesync.enumeration.OneTouchDeviceType;
import com.fenvevik.devicesync.verification.LicenseChecker;
import com.fenvevik.devicesync.logging.LogManager;
import com.fenvevik.devicesync.model.DeviceConnection;
import com.fenvevik.devicesync.model.OneTouchDevice;
import com.fenvevik.devicesync.model.OneTouchDeviceBuilder;
import com.fenvevik.devicesync.util.BleUtil;

/**
 * {@link BluetoothGattCallback} that processes {@link BluetoothGatt} information and builds a
 * {@link OneTouchDevice}
 */
class GattCallback extends BluetoothGattCallback {

  final ConnectTask connectTask;
  final BluetoothDevice bluetoothDevice;

  private String serialNumber;
  private String modelNumber;
  private String manufacturerName;
  private BluetoothGattService service;

  /**
   * GattCallback constructor.
   *
   * @param connectTask this GattCallback's {@link ConnectTask}.
   * @param bluetoothDevice the {@link BluetoothDevice} that this GattCallback's ConnectTask is
   *     attempting to construct with.
   */
  GattCallback(ConnectTask connectTask, BluetoothDevice bluetoothDevice) {
    this.connectTask = connectTask;
    this.bluetoothDevice = bluetoothDevice;
  }

  /**
   * Stores a given {@link BluetoothGattCharacteristic} case to its respecting member variable.
   *
   * @param characteristic characteristic to store.
   */
  private void storeCharacteristic(BluetoothGattCharacteristic characteristic) {

    // getStringValue(0) decodes the whole value, starting at offset 0, as a string.
    if (characteristic.getUuid().equals(GattUuids.serialNumber)) {
      this.serialNumber = characteristic.getStringValue(0);

    } else if (characteristic.getUuid().equals(GattUuids.modelNumber)) {
      this.modelNumber = characteristic.getStringValue(0);

    } else if (characteristic.getUuid().equals(GattUuids.manufacturerName)) {
      this.manufacturerName = characteristic.getStringValue(0);
    }
  }

  /**
   * Builds a {@link OneTouchDevice} using the Gatt characteristics which have been initiated
   * previously.
   *
   * @param deviceSerialNumber the SerialNumber obtained from the Gatt scan.
   * @param bluetoothDevice the {@link BluetoothDevice} having its information read.
   * @param scanrecord the advertising scanrecord of the device.
   * @param deviceModelNumber the ModelNumber obtained from the Gatt scan.
   *
   * @return the built device if it is valid, otherwise returns null.
   */
  private OneTouchDevice buildDevice(String deviceSerialNumber, BluetoothDevice bluetoothDevice,
      byte[] scanrecord, String deviceModelNumber) {

    // The first character of the serial number picks the device type. A null serial number throws
    // here, and so does an empty one.
    OneTouchDeviceType oneTouchDeviceType = OneTouchDeviceType.fromCharType(deviceSerialNumber
        .charAt(0));

    // A device is built only when its type is known and its scan record advertises a service UUID
    // of that model.
    if (OneTouchDeviceType.UNKNOWN != oneTouchDeviceType
        && ServiceFilter
        .matchesAnyServiceUuid(scanrecord, DeviceModelFactory.createDeviceModel(
            oneTouchDeviceType))) {

      return new OneTouchDeviceBuilder()
          .setName(bluetoothDevice.getName())
          .setDeviceType(oneTouchDeviceType)
          .setSerialNumber(deviceSerialNumber)
          .setModelNumber(deviceModelNumber)
          .setIdentifier(bluetoothDevice.getAddress())
          .setManufacturer(this.manufacturerName)
          .setScanData(scanrecord)
          .build();
    } else {
      return null;
    }
  }

  /**
   * Disconnect Gatt and process the queue.
   *
   * @param gatt Gatt we are disconnecting from.
   */
  private void disconnectAndNext(BluetoothGatt gatt, boolean isConnected) {
    // removeDevice already runs processQueue, so the next device starts from there.
    if (gatt != null) {
      gatt.disconnect();
      gatt.close();
    }
    this.connectTask.scanner.removeDevice(this.connectTask.deviceConnection);
    this.connectTask.scanner.processQueue();
  }

  /**
   * Called when a read has finished.
   */
  @Override
  public void onCharacteristicRead(BluetoothGatt gatt,
      BluetoothGattCharacteristic characteristic, int status) {

    if (status == BluetoothGatt.GATT_SUCCESS) {

      LogManager.getInstance()
          .logDebug(connectTask.scanner.context,
              String.format(StringKey.VALUE_UPDATED.getString(),
                  BleUtil.bytesToHex(characteristic.getValue())));

      storeCharacteristic(characteristic);

      // The head is removed only after a successful read, so it always matches the characteristic
      // just read.
      connectTask.scanner.pendingUuids.remove();

      // All three queued characteristics have been read.
      if (connectTask.scanner.pendingUuids.size() <= 0) {

        final DeviceConnection deviceConnection = connectTask.deviceConnection;
        OneTouchDevice device = buildDevice(serialNumber, this.bluetoothDevice,
            deviceConnection.getScanData(), this.modelNumber);

        if (device != null) {
          LogManager.getInstance()
              .logDebug(connectTask.scanner.context,
                  String.format(StringKey.DEVICE_FOUND.getString(),
                      device.getName(), device.getSerialNumber()));

          connectTask.scanner.listener.onDeviceFound(device);
          connectTask.scanner.foundDevices.add(device);
        }

        // Removing the device frees the connection slot and starts the next pending device.
        gatt.close();
        connectTask.scanner.removeDevice(connectTask.deviceConnection);

      } else {
        try {
          // Reads the next queued UUID. Any exception ends this device and moves on to the next.
          BluetoothGattCharacteristic bluetoothGattCharacteristic = this.service
              .getCharacteristic(this.connectTask.scanner.peekUuid());
          gatt.readCharacteristic(bluetoothGattCharacteristic);
        } catch (Exception e) {
          this.disconnectAndNext(gatt, false);
        }
      }
    } else {
      this.disconnectAndNext(gatt, false);
    }
  }

  /**
   * Called when a {@link BluetoothDevice} changes its bluetooth connection state.
   */
  @Override
  public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

    // Continues only for a successful connect on a licensed context.
    if (status == BluetoothGatt.GATT_SUCCESS
        && newState == BluetoothProfile.STATE_CONNECTED
        && LicenseChecker.isLicensed(this.connectTask.scanner.context)) {
      try {
        // Pauses 300 ms on the callback thread before starting service discovery.
        Thread.sleep(300);
      } catch (InterruptedException e) {
        //do nothing
      }

      gatt.discoverServices();

      LogManager.getInstance()
          .logDebug(connectTask.scanner.context,
              String.format(StringKey.CONNECTED_TO.getString(),
                  gatt.getDevice().getName()));

    } else if (status == 133 && connectTask.deviceConnection.getConnectAttempts() < 3) {

      gatt.connect();
      connectTask.deviceConnection.incrementConnectAttempts();

    } else if (newState != BluetoothProfile.STATE_DISCONNECTED
        || status != BluetoothGatt.GATT_SUCCESS) {

      this.disconnectAndNext(gatt, true);
    }
  }

  /**
   * Called when a {@link List} of {@link BluetoothGattService} has been discovered.
   */
  @Override
  public void onServicesDiscovered(BluetoothGatt gatt, int status) {

    if (status == BluetoothGatt.GATT_SUCCESS) {
      try {
        LogManager.getInstance()
            .logDebug(connectTask.scanner.context,
                String.format(StringKey.DISCOVERED_SERVICES.getString(),
                    gatt.getServices().size()));

        // A device without the device info service is disconnected and the next one starts.
        BluetoothGattService bluetoothGattService = gatt.getService(ServiceUuids.deviceInfo);
        this.service = bluetoothGattService;

        if (bluetoothGattService != null) {
          try {
            BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService
                .getCharacteristic(connectTask.scanner.peekUuid());
            gatt.readCharacteristic(bluetoothGattCharacteristic);
          } catch (Exception e) {
            this.disconnectAndNext(gatt, false);
          }
        } else {
          this.disconnectAndNext(gatt, false);
        }
      } catch (Exception e) {
        this.disconnectAndNext(gatt, false);
      }
    } else {
      this.disconnectAndNext(gatt, false);
    }
  }
}
