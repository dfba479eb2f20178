package com.brivebex.onetouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.fenvevik.devicesync.model.OneTouchDevice;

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

    private void initialized() {
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(host.exec("initialize", "init", "[]").contains("init OK \"OK\""));
    }

    private OneTouchDevice paired(String serial, String address) throws Exception {
        OneTouchDevice meter = CordovaHost.bondedMeter(serial, address);
        host.scanFinds(meter);
        // The bonded meter is paired at once; Cordova drops the NO_RESULT sent after that.
        assertEquals(List.of("pair OK \"OK\""),
                host.exec("pair", "pair", "[\"" + address + "\"]"));
        return meter;
    }

    @Test
    public void setlogStreamsTheLaterMessagesToItsCallback() {
        assertEquals(List.of("log NO_RESULT \"No result\" keep"), host.exec("setlog", "log", "[]"));
        initialized();
        assertEquals(List.of("log OK \"OneTouchPlugin action = initialize\" keep", "log OK \"OneTouchPlugin OneTouch listener initialize\" keep",
                "log OK \"OneTouchPlugin OneTouch manager state READY\" keep", "init OK \"OK\""), host.results.subList(1, 5));
    }

    @Test
    public void initializeAsksForStorageAndRunsWhenGrantedThenSaysAlreadyInit() throws Exception {
        assertEquals(List.of("init NO_RESULT \"No result\" keep"), host.exec("initialize", "init", "[]"));
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions));

        assertEquals(List.of("init OK \"OK\""), host.answerPermissions(true));
        assertEquals(List.of("again OK \"already init\""), host.exec("initialize", "again", "[]"));
    }

    @Test
    public void aDeniedPermissionAnswersTheSavedCallbackWithTheError() throws Exception {
        host.exec("initialize", "init", "[]");
        assertEquals(List.of("init ERROR \"External storage permission not granted.\""), host.answerPermissions(false));
    }

    @Test
    public void pairGetpairedAndUnpairThroughCordova() throws Exception {
        initialized();
        assertEquals(List.of("list OK []"), host.exec("getpaired", "list", "[]"));

        paired("Z1000001", "00:11:22:33:44:A1");
        assertEquals(List.of("list2 OK [{\"id\":\"00:11:22:33:44:A1\",\"sn\":\"Z1000001\",\"name\":\"OneTouch Z1000001\","
                + "\"model\":\"Verio Flex\",\"manufacturer\":\"maker\",\"type\":\"OneTouchVerioFlex\"}]"),
                host.exec("getpaired", "list2", "[]"));

        assertEquals(List.of("gone NO_RESULT \"No result\""), host.exec("unpair", "gone", "[\"00:11:22:33:44:FF\"]"));
        assertEquals(List.of("unpair OK \"OK\""), host.exec("unpair", "unpair", "[\"00:11:22:33:44:A1\"]"));
        assertEquals(List.of("list3 OK []"), host.exec("getpaired", "list3", "[]"));
    }

    @Test
    public void settargetRefusesOutOfRangeValuesUnknownTypesAndNonNumbers() throws Exception {
        initialized();
        paired("Z1000002", "00:11:22:33:44:A2");

        assertEquals(List.of("low ERROR \"Error\""),
                host.exec("settarget", "low", "[\"00:11:22:33:44:A2\", \"low\", 50]"));
        // Meal targets are for Reflect meters only.
        assertEquals(List.of("meal ERROR \"Error\""),
                host.exec("settarget", "meal", "[\"00:11:22:33:44:A2\", \"before_meal_low\", 80]"));
        assertEquals(List.of("odd INVALID_ACTION \"Invalid action\""),
                host.exec("settarget", "odd", "[\"00:11:22:33:44:A2\", \"lowest\", 80]"));
        assertEquals(List.of("nan JSON_EXCEPTION \"JSON error\""),
                host.exec("settarget", "nan", "[\"00:11:22:33:44:A2\", \"low\", \"x\"]"));

        host.exec("unpair", "unpair", "[\"00:11:22:33:44:A2\"]");
    }

    @Test
    public void getinfosAndGetdataForAnUnknownIdAreInvalidActions() {
        initialized();
        assertEquals(List.of("infos INVALID_ACTION \"Invalid action\""), host.exec("getinfos", "infos", "[\"00:11:22:33:44:FE\"]"));
        assertEquals(List.of("data INVALID_ACTION \"Invalid action\""), host.exec("getdata", "data", "[\"00:11:22:33:44:FE\", null]"));
        assertEquals(List.of("none INVALID_ACTION \"Invalid action\""), host.exec("settarget", "none", "[\"00:11:22:33:44:FE\", \"low\", 80]"));
    }
}
