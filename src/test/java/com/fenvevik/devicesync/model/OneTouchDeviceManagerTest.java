package com.fenvevik.devicesync.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;

import com.fenvevik.devicesync.enumeration.BloodGlucoseTargetType;
import com.fenvevik.devicesync.enumeration.OneTouchDeviceType;
import com.fenvevik.devicesync.enumeration.OneTouchError;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OneTouchDeviceManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    private OneTouchDeviceManager manager;

    private final CompletionListener<Object> listener = new CompletionListener<Object>() {
        @Override
        public void onSuccess(OneTouchDevice device) {
            results.add("success " + device.getSerialNumber());
        }

        @Override
        public void onFailure(OneTouchError error) {
            results.add(error.name());
        }
    };

    @SuppressWarnings("unchecked")
    private <T> CompletionListener<T> listener() {
        return (CompletionListener<T>) (CompletionListener<?>) listener;
    }

    /** The singleton lives on across tests; it keeps the adapter enabled when it was made. */
    @Before
    public void setUp() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        manager = OneTouchDeviceManager.getInstance(context, false);
    }

    private static OneTouchDevice meter(String serial, String address, OneTouchDeviceType type) {
        return new OneTouchDeviceBuilder().setSerialNumber(serial).setIdentifier(address).setDeviceType(type)
                .setName("OneTouch " + serial).setModelNumber("M1").setManufacturer("maker").build();
    }

    private OneTouchDevice pairBonded(String serial, String address, OneTouchDeviceType type) {
        OneTouchDevice device = meter(serial, address, type);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setBondState(BluetoothDevice.BOND_BONDED);
        manager.pair(context, device, this.<Void>listener());
        return device;
    }

    private OneTouchDevice paired(String serial) {
        for (OneTouchDevice device : manager.getPairedDevices()) {
            if (device.getSerialNumber().equals(serial)) {
                return device;
            }
        }
        return null;
    }

    @Test
    public void pairingABondedDeviceSavesItAndUnpairRemovesIt() {
        OneTouchDevice device = pairBonded("K1001", "00:11:22:33:44:01", OneTouchDeviceType.VERIO_REFLECT);
        assertEquals("[success K1001]", results.toString());

        OneTouchDevice saved = paired("K1001");
        assertEquals("00:11:22:33:44:01", saved.getIdentifier());
        assertEquals("OneTouch K1001", saved.getName());
        assertEquals(OneTouchDeviceType.VERIO_REFLECT, saved.getType());

        manager.unpair(device);
        assertNull(paired("K1001"));
    }

    @Test
    public void operationsOnAnUnpairedDeviceFailDeviceNotPaired() {
        OneTouchDevice stranger = meter("Z2002", "00:11:22:33:44:02", OneTouchDeviceType.VERIO_FLEX);
        stranger.operations().getDeviceInfo(context, this.<OneTouchDeviceInfo>listener());
        stranger.operations().getBloodGlucoseRecords(context, 5, null, this.<BloodGlucoseRecordResponse>listener());
        assertEquals("[DEVICE_NOT_PAIRED, DEVICE_NOT_PAIRED]", results.toString());
        assertTrue(manager.mOperationStack.isEmpty());
    }

    @Test
    public void targetRangesOutsideTheRulesFailInvalidParameterBeforeAnyBluetoothWork() {
        OneTouchDevice flex = pairBonded("Z3003", "00:11:22:33:44:03", OneTouchDeviceType.VERIO_FLEX);
        OneTouchDevice reflect = pairBonded("K3004", "00:11:22:33:44:04", OneTouchDeviceType.VERIO_REFLECT);
        results.clear();

        // Low targets lie in 60..110, high targets in 90..300; only Reflect meters take meal targets.
        Object[][] refused = {
                {flex, BloodGlucoseTargetType.LOW, 59}, {flex, BloodGlucoseTargetType.LOW, 111},
                {flex, BloodGlucoseTargetType.HIGH, 89}, {flex, BloodGlucoseTargetType.HIGH, 301},
                {reflect, BloodGlucoseTargetType.AFTER_MEAL_LOW, 120}, {reflect, BloodGlucoseTargetType.BEFORE_MEAL_HIGH, 80},
                {flex, BloodGlucoseTargetType.BEFORE_MEAL_LOW, 80}, {flex, BloodGlucoseTargetType.AFTER_MEAL_HIGH, 200},
        };
        for (Object[] target : refused) {
            ((OneTouchDevice) target[0]).operations().setBloodGlucoseTarget(context, (BloodGlucoseTargetType) target[1],
                    (Integer) target[2], this.<Integer>listener());
        }
        assertEquals(refused.length, results.size());
        for (String result : results) {
            assertEquals("INVALID_PARAMETER", result);
        }
        assertTrue(manager.mOperationStack.isEmpty());

        manager.unpair(flex);
        manager.unpair(reflect);
    }

    @Test
    public void anInvalidClockTimestampFailsInvalidParameter() {
        OneTouchDevice flex = pairBonded("Z4005", "00:11:22:33:44:05", OneTouchDeviceType.VERIO_FLEX);
        results.clear();
        // The meter's clock starts in 2000, so 1999 and the 1970 epoch cannot be written.
        flex.operations().setClock(context, 0L, this.<Void>listener());
        flex.operations().setClock(context, 915148800000L, this.<Void>listener());
        flex.operations().setClock(context, null, this.<Void>listener());
        assertEquals("[INVALID_PARAMETER, INVALID_PARAMETER, INVALID_PARAMETER]", results.toString());
        assertTrue(manager.mOperationStack.isEmpty());
        manager.unpair(flex);
    }
}
