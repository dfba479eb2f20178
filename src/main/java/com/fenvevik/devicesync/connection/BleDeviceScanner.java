package com.fenvevik.devicesync.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;

import com.fenvevik.devicesync.b.StringKey;
import com.fenvevik.devicesync.logging.LogManager;
import com.fenvevik.devicesync.model.DeviceConnection;
import com.fenvevik.devicesync.model.OneTouchDevice;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

/**
 * A scanner for bluetooth devices using Gatt. This class will search for a given set of
 * {@link UUID}s and return the associated {@link OneTouchDevice}.
 */
public final class BleDeviceScanner {

  /**
   * Pending devices are a stack, so the most recently added device is handled first. Only one
   * device connects at a time.
   */
  final List<OneTouchDevice> foundDevices = new ArrayList<>();
  private final Stack<DeviceConnection> pendingDevices = new Stack<>();
  LinkedList<UUID> pendingUuids = new LinkedList<>();
  final Context context;
  final Listener listener;

  /**
   * Creates the scanner with a given {@link Context} and {@link Listener}.
   *
   * @param context the android context used for connecting to devices.
   * @param listener the listener which receives callbacks for discovered devices.
   */
  public BleDeviceScanner(Context context, Listener listener) {
    this.context = context;
    this.listener = listener;
    // The stack is empty at construction, so this call does nothing.
    this.processQueue();
  }

  /**
   * Removes a given {@link DeviceConnection} from the {@link #pendingDevices} queue, then
   * processes the {@link #processQueue()}.
   *
   * @param connection the connection to remove.
   */
  final void removeDevice(DeviceConnection connection) {
    // Removes by equals, then starts the next device if one is waiting.
    pendingDevices.remove(connection);
    processQueue();
  }

  /**
   * Polls the {@link #pendingDevices} queue for a device. If there is a device to process, that device
   * will be marked as connected, then a {@link ConnectTask} will be executed on the main thread.
   */
  final void processQueue() {
    // The connected flag on a stack entry acts as a lock. A new device starts only after that
    // entry has been removed.
    if (!pendingDevices.isEmpty() && !hasConnectingDevice()) {

      // Peeked, not popped, so the entry stays until removeDevice drops it.
      DeviceConnection deviceConnection = pendingDevices.peek();
      deviceConnection.setConnected(true);

      // Appends three UUIDs per device. GattCallback reads them in this order and removes the head
      // after each successful read.
      queueServiceUuids();

      // The GATT connection is always started from the main looper.
      Handler handler = new Handler(context.getMainLooper());
      handler.post(new ConnectTask(this, deviceConnection));
    }
  }

  /**
   * Peeks the next uuid in {@link #pendingUuids}. The next uuid will be processed for the connection
   * with a gatt service.
   *
   * @return the next uuid in {@link #pendingUuids}.
   */
  final UUID peekUuid() {
    return pendingUuids.peek();
  }

  /**
   * Returns whether or not the pending devices queue has a device that is connected.
   *
   * @return true if there is a device in the queue that is already connected.
   */
  private boolean hasConnectingDevice() {

    for (DeviceConnection deviceConnection : pendingDevices) {
      if (deviceConnection.isConnected()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds uuids to {@link #pendingUuids}.
   */
  private void queueServiceUuids() {
    pendingUuids.add(GattUuids.serialNumber);
    pendingUuids.add(GattUuids.modelNumber);
    pendingUuids.add(GattUuids.manufacturerName);
  }

  /**
   * Returns the list of devices which have been found.
   *
   * @return the list of devices which have been found.
   */
  public List<OneTouchDevice> getFoundDevices() {
    // Returns the live list, so callers see devices as they are added.
    return this.foundDevices;
  }

  /**
   * Pushes a new {@link DeviceConnection} on to the {@link #pendingDevices} queue, then processes
   * the {@link #processQueue()}.
   *
   * @param deviceConnection the device to add to the queue.
   */
  public void addDevice(DeviceConnection deviceConnection) {
    pendingDevices.push(deviceConnection);
    this.processQueue();
  }

  /**
   * Closes the bluetooth Gatt connections of devices in the pending queue, clears the pending
   * queue, and cancels Bluetooth discovery.
   */
  public synchronized void stop() {

    // Closes only entries that are connected and hold a gatt. Exceptions from close are swallowed
    // so the remaining entries still get closed.
    if (!this.pendingDevices.isEmpty()) {
      for (DeviceConnection deviceConnection : pendingDevices) {
        BluetoothGatt gatt = deviceConnection.getGatt();

        if (deviceConnection.isConnected() && gatt != null) {
          try {
            gatt.close();
          } catch (Exception e) {
            // no-op
          }
        }
      }
      this.pendingDevices.clear();
    }

    // The default adapter is null on hardware without Bluetooth.
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
      bluetoothAdapter.cancelDiscovery();
    }

    LogManager.getInstance()
        .logDebug(this.context, StringKey.STOPPED_SCANNING_FOR_DEVICES.getString());
  }

  /**
   * Provides callbacks for discovered devices.
   */
  public interface Listener {

    /**
     * Called when a {@link OneTouchDevice} is discovered.
     *
     * @param device the discovered device.
     */
    void onDeviceFound(OneTouchDevice device);
  }
}
