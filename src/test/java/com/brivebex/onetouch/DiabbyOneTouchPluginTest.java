/*
 * Drives the plugin through CordovaHost the way the page would, and checks each action's replies
 * as "callbackId STATUS message" strings. A new host for each test stops results and permission
 * requests from carrying over. Permission answers go through answerPermissions, which works only
 * after initialize has asked.
 */
package com.brivebex.onetouch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plugin's actions as the page calls them, through Cordova's PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class DiabbyOneTouchPluginTest {

    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        host = new CordovaHost();
    }

    @Test
    public void setlogStreamsTheLaterMessagesToItsCallback() {
        // setlog only opens its callback. The log lines from the later initialize call arrive on
        // it, before initialize's own open reply.
        assertEquals(List.of("log NO_RESULT \"No result\" keep"), host.exec("setlog", "log", "[]"));
        assertEquals(List.of("log OK \"OneTouchPlugin action = initialize\" keep", "log OK \"OneTouchPlugin OneTouch listener initialize\" keep",
                "init NO_RESULT \"No result\" keep"), host.exec("initialize", "init", "[]"));
    }

    @Test
    public void initializeAsksForBothPermissionsAndKeepsTheCallbackOpen() {
        assertEquals(List.of("init NO_RESULT \"No result\" keep"), host.exec("initialize", "init", "[]"));
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void aDeniedPermissionAnswersTheSavedCallbackWithTheError() throws Exception {
        host.exec("initialize", "init", "[]");
        // The denial is answered on the init callback that initialize kept open, now without keep,
        // so that callback is closed.
        assertEquals(List.of("init ERROR \"External storage permission not granted.\""), host.answerPermissions(false));
    }

    @Test
    public void pairWithAnIdNoScanFoundIsAnsweredWithAnError() {
        // No scan has run, so the reply is an immediate error that closes the callback.
        assertEquals(List.of("pair ERROR \"Error\""), host.exec("pair", "pair", "[\"C8:FD:19:00:00:01\"]"));
    }
}
