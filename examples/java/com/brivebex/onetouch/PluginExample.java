package com.brivebex.onetouch;

import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the meter plugin in Cordova and plays the page's part: each cordova.exec becomes
 * PluginManager.exec, and every result Cordova sends back is printed. Once the permissions are
 * granted, initialize makes the SDK's manager with OneTouchDeviceManager.getInstance(context),
 * which needs the SDK's native libraries, its native string table and its licence check; none of
 * them is here, so the example prints where it stops and why.
 * Run: mvn -q test -Dtest=PluginExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    private CordovaHost host;

    private void print(String call, List<String> results) {
        System.out.println(call);
        for (String result : results) {
            System.out.println("    -> " + result);
        }
    }

    @Test
    public void run() throws Exception {
        host = new CordovaHost();
        print("exec(" + host.service + ", setlog, log, [])", host.exec("setlog", "log", "[]"));
        print("exec(" + host.service + ", initialize, init, [])", host.exec("initialize", "init", "[]"));
        // This is the request initialize made; answerPermissions below replays initialize once the
        // permissions are granted.
        System.out.println("    permissions asked: "
                + Arrays.toString(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions));
        // This catches Throwable rather than Exception, so an Error raised while the native
        // libraries load is printed too.
        try {
            print("user grants them", host.answerPermissions(true));
        } catch (Throwable stop) {
            // The failure arrives wrapped, so the loop walks down to the innermost cause, where
            // the library loading failed.
            Throwable cause = stop;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            StackTraceElement where = null;
            StackTraceElement thrown = null;
            for (StackTraceElement frame : cause.getStackTrace()) {
                // The first frame outside java.* classes names the code that threw, skipping the
                // JDK's own frames above it.
                if (thrown == null && !frame.getClassName().startsWith("java.")) {
                    thrown = frame;
                }
                // The first frame in a com.fenvevik class shows where the replayed initialize
                // reached before it stopped.
                if (where == null && frame.getClassName().startsWith("com.fenvevik")) {
                    where = frame;
                }
            }
            // ReLinker finds the SDK's first native library neither on the library path nor in an APK.
            System.out.println("user grants them: the replayed initialize stops in " + where + ", loading the SDK's native"
                    + " libraries: " + cause + " in " + thrown);
        }
    }
}
