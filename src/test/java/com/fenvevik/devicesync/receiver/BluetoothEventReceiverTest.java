/*
 * Sends BluetoothEventReceiver six broadcasts in a row and records which BluetoothScanListener
 * callback each one produces. Three are bond-state changes and three are connection and discovery
 * actions. The single assertion fixes both the mapping and the order of the calls.
 */
package com.fenvevik.devicesync.receiver;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.fenvevik.devicesync.listener.BluetoothScanListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothEventReceiverTest {

    @Test
    public void eachBroadcastBecomesTheListenerCallTheManagerExpects() {
        // Every callback compares the device with == so the test checks that the receiver passes
        // on the very object placed in the intent extra.
        final BluetoothDevice meter = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        final List<String> calls = new ArrayList<>();
        BluetoothEventReceiver receiver = new BluetoothEventReceiver();
        receiver.setListener(new BluetoothScanListener() {
            @Override
            public void onScanStarted() {
                calls.add("scanStarted");
            }

            @Override
            public void onDeviceDetected(BluetoothDevice device) {
                calls.add("detected " + (device == meter));
            }

            @Override
            public void onDeviceBonded(BluetoothDevice device) {
                calls.add("bonded " + (device == meter));
            }

            @Override
            public void onDeviceLost(BluetoothDevice device) {
                calls.add("lost " + (device == meter));
            }
        });

        // Bond states are sent in the order bonded, bonding, none.
        int[] bondStates = {BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE};
        for (int bondState : bondStates) {
            receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, meter).putExtra(BluetoothDevice.EXTRA_BOND_STATE, bondState));
        }
        // These actions each carry only the device extra, with no bond state.
        for (String action : new String[] {BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothDevice.ACTION_ACL_DISCONNECTED,
                BluetoothDevice.ACTION_FOUND}) {
            receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, meter));
        }

        // Pairing reads a bond made as success (onDeviceLost) and a bond dropped as failure.
        assertEquals(Arrays.asList("lost true", "scanStarted", "bonded true", "scanStarted", "detected true"), calls);
    }
}
