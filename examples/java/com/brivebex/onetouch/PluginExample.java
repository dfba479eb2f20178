package com.brivebex.onetouch;

import static org.robolectric.Shadows.shadowOf;

import com.fenvevik.devicesync.model.OneTouchBaseDeviceManager;
import com.fenvevik.devicesync.model.OneTouchDevice;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the meter plugin in Cordova and plays the page's part: each cordova.exec becomes
 * PluginManager.exec, and every result Cordova sends back is printed. The SDK's native libraries
 * are not here, so the manager is first made through the SDK's getInstance(context, false)
 * (CordovaHost does that), and the actions that need the native string table show where they stop.
 * Run: mvn -q test -Dtest=PluginExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    private static final String METER = "00:11:22:33:44:55";

    private CordovaHost host;

    private void print(String call, List<String> results) {
        System.out.println(call);
        for (String result : results) {
            System.out.println("    -> " + result);
        }
    }

    private void exec(String action, String callbackId, String args) {
        print("exec(" + host.service + ", " + action + ", " + callbackId + ", " + args + ")", host.exec(action, callbackId, args));
    }

    /** Runs an action that reaches the native string table, and prints where it stops. */
    private void stops(String action, String callbackId, String args) throws Exception {
        try {
            exec(action, callbackId, args);
        } catch (Throwable stop) {
            Throwable cause = stop;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            StackTraceElement where = null;
            for (StackTraceElement frame : stop.getStackTrace()) {
                if (where == null && frame.getClassName().startsWith("com.fenvevik") && !frame.getClassName().contains(".b.")) {
                    where = frame;
                }
            }
            print("exec(" + host.service + ", " + action + ", " + callbackId + ", " + args + ")",
                    Arrays.asList("stops in " + where + ": " + stop.getClass().getSimpleName() + " (" + cause + ")"));
        }
        // The SDK leaves the stopped request in progress on its queue; drop it so the next one runs.
        Field queue = OneTouchBaseDeviceManager.class.getDeclaredField("mOperationStack");
        queue.setAccessible(true);
        ((List<?>) queue.get(CordovaHost.meterManager(host.activity.getApplicationContext()))).clear();
    }

    @Test
    public void run() throws Exception {
        host = new CordovaHost();
        exec("setlog", "log", "[]");

        exec("initialize", "init", "[]");
        System.out.println("    permissions asked: "
                + Arrays.toString(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions));
        print("user grants them", host.answerPermissions(true));
        exec("getpaired", "list", "[]");

        stops("startscan", "scan", "[]");
        OneTouchDevice meter = CordovaHost.bondedMeter("Z1234567", METER);
        print("scan listener: onScanComplete([" + meter.getName() + " at " + METER + "], null)", host.scanFinds(meter));
        exec("pair", "pair", "[\"" + METER + "\"]");
        exec("getpaired", "list2", "[]");

        exec("settarget", "target1", "[\"" + METER + "\", \"high\", 400]");
        exec("settarget", "target2", "[\"" + METER + "\", \"bedtime\", 120]");

        stops("getinfos", "infos", "[\"" + METER + "\"]");
        stops("getdata", "data", "[\"" + METER + "\", null]");
        stops("settarget", "target3", "[\"" + METER + "\", \"low\", 80]");

        exec("unpair", "unpair", "[\"" + METER + "\"]");
        exec("getpaired", "list3", "[]");
    }
}
