/*
 * Receives Bluetooth LE scan results and reports each newly seen meter whose advertised name
 * contains a known model name. The constructor collects the names of every device model type.
 * onLeScan handles each address once, splits the advertised name into words, and checks each word
 * against those names and the license. A match is recorded in two sets, matchedNames and
 * scannedDevices, so later callbacks with the same address or the same full name are treated as
 * duplicates. The match is then passed to the listener when one is set.
 */
package com.fenvevik.devicesync.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import com.fenvevik.devicesync.connection.filter.DeviceModelFactory;
import com.fenvevik.devicesync.b.StringKey;
import com.fenvevik.devicesync.enumeration.OneTouchDeviceType;
import com.fenvevik.devicesync.verification.LicenseChecker;
import com.fenvevik.devicesync.logging.LogManager;
import com.fenvevik.devicesync.model.DeviceConnection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class DeviceScanner implements BluetoothAdapter.LeScanCallback {
    private final Context context;
    private final Set<String> knownNames;
    /**
     * Each address is examined only on its first callback, so a device whose name was empty at
     * first is not checked again.
     */
    private final Set<String> seenAddresses = new HashSet<String>();
    private final List<DeviceConnection> scannedDevices = new ArrayList<DeviceConnection>();
    private final Set<String> matchedNames = new HashSet<>();
    /**
     * May be null; matches found before a listener is set are still kept in scannedDevices but are
     * never sent to the listener.
     */
    private DeviceFoundListener listener;

    public DeviceScanner(Context context) {
        this.context = context;
        knownNames = new HashSet<>();
        for (OneTouchDeviceType type : OneTouchDeviceType.values()) {
            knownNames.addAll(DeviceModelFactory.createDeviceModel(type).getNames());
        }
        LogManager.getInstance().logDebug(context, StringKey.SCANNING_FOR_DEVICES.getString());
    }

    public void setListener(DeviceFoundListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        final String addr = device.getAddress();
        if (!seenAddresses.contains(addr)) {
            seenAddresses.add(addr);
            String name = device.getName();
            if (!TextUtils.isEmpty(name)) {
                // any word of the device name may match a known model name
                for (String naming : name.split(" ")) {
                    if (LicenseChecker.isLicensed(context) && knownNames.contains(naming)
                            && !isDuplicate(device.getAddress(), name)) {
                        matchedNames.add(name);
                        DeviceConnection connection = new DeviceConnection(scanRecord, device);
                        scannedDevices.add(connection);

                        if (listener != null) {
                            listener.onDeviceFound(connection);
                        }
                    }
                }
            }
        }
    }

    private boolean isDuplicate(String address, String name) {
        for (DeviceConnection connection : scannedDevices) {
            // Compares addresses of devices already matched, which covers a repeat with the same
            // address but a different name.
            if (address.equals(connection.getDevice().getAddress())) {
                return true;
            }
        }
        return matchedNames.contains(name);
    }

    public interface DeviceFoundListener {

        void onDeviceFound(DeviceConnection deviceConnection);
    }
}
