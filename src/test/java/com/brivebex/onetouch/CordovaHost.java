package com.brivebex.onetouch;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatDrawableManager;

import java.io.FileReader;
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

        ConfigXmlParser config = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        // Resolved from the working directory, so plugin.xml must sit one level above the
        // directory the tests run in.
        xml.setInput(new FileReader("../plugin.xml"));
        config.parse(xml);
        // Only the first plugin entry is used, and its service name routes every exec.
        service = config.getPluginEntries().get(0).service;

        cordova = new CordovaInterfaceImpl(activity);
        // Built with no engine. Results are only recorded, never delivered to a page.
        CordovaWebViewImpl webView = new CordovaWebViewImpl(null) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                // The status is looked up by ordinal to print its name, e.g. NO_RESULT, OK or
                // ERROR. getMessage gives the JSON-encoded message, hence the quotes in the
                // expected strings.
                results.add(callbackId + " " + PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage()
                        + (result.getKeepCallback() ? " keep" : ""));
            }
        };
        pluginManager = new PluginManager(webView, cordova, config.getPluginEntries());
    }

    /** The page's cordova.exec: returns the results Cordova sent back during the call. */
    public List<String> exec(String action, String callbackId, String argsJson) {
        // Only results sent during this exec are returned; results sent later stay in results.
        int before = results.size();
        pluginManager.exec(service, action, callbackId, argsJson);
        // Copied because a subList view no longer works once more results are added.
        return new ArrayList<>(results.subList(before, results.size()));
    }

    /** Answers the plugin's last permission request as the system dialog would. */
    public List<String> answerPermissions(boolean granted) throws Exception {
        int before = results.size();
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        if (granted) {
            // Granting on the shadow application makes later permission checks pass too, not only
            // this callback.
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        }
        int[] grants = new int[permissions.length];
        // Every permission gets the same answer; mixed answers are not modelled.
        Arrays.fill(grants, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Passes the plugin's own request code so Cordova routes the answer back to that plugin.
        cordova.onRequestPermissionResult(shadowOf(activity).getLastRequestedPermission().requestCode, permissions, grants);
        return new ArrayList<>(results.subList(before, results.size()));
    }
}
