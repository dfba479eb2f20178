package com.fenvevik.devicesync.receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvevik.devicesync.listener.BluetoothScanListener;

/**
 * Turns the Bluetooth broadcasts the manager registers for into listener calls: a bond made is
 * onDeviceLost and a bond dropped onScanStarted (pairing reads them as success and failure), a
 * found device is onDeviceDetected, a connection onDeviceBonded and a disconnection onScanStarted.
 */
public class BluetoothEventReceiver extends BroadcastReceiver {
    private BluetoothScanListener listener;

    public void setListener(BluetoothScanListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null for broadcasts that carry no device; it is passed to the listener as it is.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            // A missing extra gives ERROR. Bonding in progress also gets no call, so only BONDED
            // and NONE reach the listener.
            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            if (bondState == BluetoothDevice.BOND_BONDED) {
                // setListener must be called before any broadcast arrives, or this call throws.
                listener.onDeviceLost(device);
            } else if (bondState == BluetoothDevice.BOND_NONE) {
                listener.onScanStarted();
            }
        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            listener.onDeviceBonded(device);
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            // This is the same call as a dropped bond, so the listener cannot tell the two apart.
            listener.onScanStarted();
        } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            listener.onDeviceDetected(device);
        }
    }
}
