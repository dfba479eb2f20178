package com.brivebex.onetouch;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatDrawableManager;

import com.fenvevik.devicesync.enumeration.OneTouchDeviceType;
import com.fenvevik.devicesync.listener.OneTouchDeviceManagerListener;
import com.fenvevik.devicesync.model.OneTouchBaseDeviceManager;
import com.fenvevik.devicesync.model.OneTouchDevice;
import com.fenvevik.devicesync.model.OneTouchDeviceBuilder;
import com.fenvevik.devicesync.model.OneTouchDeviceManager;

import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

/**
 * Cordova around the plugin under Robolectric: the plugin entry that plugin.xml declares, read by
 * Cordova's own parser, a PluginManager over an AppCompatActivity, and a web view that keeps each
 * result Cordova sends back to the page.
 */
public class CordovaHost {
    public final AppCompatActivity activity;
    public final CordovaInterfaceImpl cordova;
    public final String service;
    /** Every result so far, as "callbackId STATUS message", with " keep" when the callback stays open. */
    public final List<String> results = new ArrayList<>();
    private final PluginManager pluginManager;

    public CordovaHost() throws Exception {
        try {
            AppCompatDrawableManager.preload();
        } catch (NoClassDefFoundError expected) {
            // AARs carry no R classes; the activity below does not need them.
        }
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        meterManager(activity.getApplicationContext());

        ConfigXmlParser config = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("../plugin.xml"));
        config.parse(xml);
        service = config.getPluginEntries().get(0).service;

        cordova = new CordovaInterfaceImpl(activity);
        CordovaWebViewImpl webView = new CordovaWebViewImpl(null) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.add(callbackId + " " + PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage()
                        + (result.getKeepCallback() ? " keep" : ""));
            }
        };
        pluginManager = new PluginManager(webView, cordova, config.getPluginEntries());
    }

    /** The page's cordova.exec: returns the results Cordova sent back during the call. */
    public List<String> exec(String action, String callbackId, String argsJson) {
        int before = results.size();
        pluginManager.exec(service, action, callbackId, argsJson);
        return new ArrayList<>(results.subList(before, results.size()));
    }

    /** Answers the plugin's last permission request as the system dialog would. */
    public List<String> answerPermissions(boolean granted) throws Exception {
        int before = results.size();
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        }
        int[] grants = new int[permissions.length];
        Arrays.fill(grants, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        cordova.onRequestPermissionResult(shadowOf(activity).getLastRequestedPermission().requestCode, permissions, grants);
        return new ArrayList<>(results.subList(before, results.size()));
    }

    /**
     * Makes the SDK's manager without its native libraries, through its own package-private
     * getInstance(context, false), with Bluetooth LE on; the plugin's getInstance then returns it.
     */
    static OneTouchDeviceManager meterManager(Context context) throws Exception {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Method getInstance = OneTouchDeviceManager.class.getDeclaredMethod("getInstance", Context.class, boolean.class);
        getInstance.setAccessible(true);
        return (OneTouchDeviceManager) getInstance.invoke(null, context, false);
    }

    /** A Verio Flex meter that the Bluetooth adapter already has bonded. */
    static OneTouchDevice bondedMeter(String serial, String address) {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setBondState(BluetoothDevice.BOND_BONDED);
        return new OneTouchDeviceBuilder().setSerialNumber(serial).setIdentifier(address).setName("OneTouch " + serial)
                .setModelNumber("Verio Flex").setManufacturer("maker").setDeviceType(OneTouchDeviceType.VERIO_FLEX).build();
    }

    /**
     * A scan ends with these devices: the manager's listeners, the plugin's among them, are told.
     * Returns the results Cordova sent back meanwhile.
     */
    @SuppressWarnings("unchecked")
    List<String> scanFinds(OneTouchDevice... devices) throws Exception {
        int before = results.size();
        Method getListeners = OneTouchBaseDeviceManager.class.getDeclaredMethod("getListeners");
        getListeners.setAccessible(true);
        Context context = activity.getApplicationContext();
        for (OneTouchDeviceManagerListener listener : (List<OneTouchDeviceManagerListener>) getListeners.invoke(meterManager(context))) {
            listener.onScanComplete(new ArrayList<>(Arrays.asList(devices)), null);
        }
        return new ArrayList<>(results.subList(before, results.size()));
    }
}
