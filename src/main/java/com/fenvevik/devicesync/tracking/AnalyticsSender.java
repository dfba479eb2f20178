/*
 * Decides, from values stored in AnalyticsPrefs, whether analytics work may happen, and supplies
 * the request headers. Both shouldTrack methods read IS_ANALYTICS_FLAG_ENABLED and
 * ANALYTICS_TRACKING_FLAG on every call, so a change made through setTrackingFlag in
 * AnalyticsTracker takes effect at the next check. isUploadDue compares the current time with a
 * millisecond timestamp stored under a key the caller chooses. The encrypted package name is
 * computed afresh for each header map or API key request.
 */
package com.fenvevik.devicesync.tracking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenvevik.devicesync.analytics.enums.AnalyticsEventLabel;
import com.fenvevik.devicesync.analytics.enums.AnalyticsTrackingFlag;
import com.fenvevik.devicesync.analytics.enums.GAEventLabel;
import com.fenvevik.devicesync.util.AnalyticsPrefs;
import com.fenvevik.devicesync.util.KeyEncryptor;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

/**
 * Base class for analytics tracking.
 */
public class AnalyticsSender {

    /**
     * Used for preference reads, package info and the connectivity service; AnalyticsTracker keeps
     * its own reference to the same context.
     */
    private Context context;

    protected AnalyticsSender(Context context) {
        this.context = context;
    }

    /**
     * Encrypts the application package name with KeyEncryptor and trims the result. If encryption
     * throws any of the listed exceptions, the trace is printed and an empty string is returned,
     * so callers get a non-null string.
     */
    private String getBundleId() {
        String result = null;
        try {
            String bundleId = context.getApplicationContext().getApplicationInfo().packageName;
            result = KeyEncryptor.encrypt(bundleId);
        } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return result != null ? result.trim() : "";
    }

    /**
     * Builds a new map on each call; the bundleId entry is empty if encryption failed.
     */
    protected Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("platform", "ANDROID");
        headers.put("bundleId", getBundleId());
        return headers;
    }

    /**
     * Returns false whenever tracking is switched off, whatever the label. When it is on, a
     * missing stored flag counts as LOW_BANDWIDTH, under which only SERVER_SYNC_TIME, METER_TYPE
     * and ERROR pass, while DEBUG passes every label listed here. Labels absent from the switch
     * stay false. A stored string that names no constant makes valueOf throw
     * IllegalArgumentException.
     */
    boolean shouldTrackEvent(AnalyticsEventLabel label) {
        boolean canAddEvent = false;
        String trackingFlagString = AnalyticsPrefs.getString2(context, "ANALYTICS_TRACKING_FLAG");
        boolean isFlagEnabled = AnalyticsPrefs.getBoolean2(context, "IS_ANALYTICS_FLAG_ENABLED");

        if (isFlagEnabled) {
            AnalyticsTrackingFlag trackingFlag = AnalyticsTrackingFlag.valueOf(
                    trackingFlagString == null ? AnalyticsTrackingFlag.LOW_BANDWIDTH.toString() : trackingFlagString
            );

            // Example: with HIGH_BANDWIDTH stored, TARGET_RANGE_LOW passes, but BG_RECORD_INFO and
            // FIRMWARE_VERSION do not.
            switch (label) {
                case BG_RECORD_INFO:
                    canAddEvent = trackingFlag.equals(AnalyticsTrackingFlag.HIGH_BANDWIDTH_BLOOD_GLUCOSE) ||
                            trackingFlag.equals(AnalyticsTrackingFlag.LOW_BANDWIDTH_BLOOD_GLUCOSE) ||
                            trackingFlag.equals(AnalyticsTrackingFlag.DEBUG);
                    break;

                case SERVER_SYNC_TIME:
                case METER_TYPE:
                case ERROR:
                    canAddEvent = true;
                    break;

                case BLUETOOTH_MANAGER_STATE:
                case FIRMWARE_VERSION:
                    canAddEvent = trackingFlag.equals(AnalyticsTrackingFlag.DEBUG);
                    break;

                case METER_CONNECTION_TIME:
                case METER_DISCONNECTION_TIME:
                case TARGET_RANGES:
                case TARGET_RANGE_LOW:
                case TARGET_RANGE_HIGH:
                case BEFORE_MEAL_LOW:
                case BEFORE_MEAL_HIGH:
                case AFTER_MEAL_LOW:
                case AFTER_MEAL_HIGH:
                    canAddEvent = trackingFlag.equals(AnalyticsTrackingFlag.HIGH_BANDWIDTH) ||
                            trackingFlag.equals(AnalyticsTrackingFlag.HIGH_BANDWIDTH_BLOOD_GLUCOSE) ||
                            trackingFlag.equals(AnalyticsTrackingFlag.DEBUG);
                    break;
            }
        }

        return canAddEvent;
    }

    /**
     * Applies the same gate to Google Analytics fields. With tracking on, client name, bundle id,
     * version and UUID always pass, while device model, OS version and OS name need
     * HIGH_BANDWIDTH, HIGH_BANDWIDTH_BLOOD_GLUCOSE or DEBUG, so the LOW_BANDWIDTH default lets
     * only the first four through.
     */
    boolean shouldTrackGaEvent(GAEventLabel label) {
        boolean canAddEvent = false;
        String trackingFlagString = AnalyticsPrefs.getString2(context, "ANALYTICS_TRACKING_FLAG");
        boolean isFlagEnabled = AnalyticsPrefs.getBoolean2(context, "IS_ANALYTICS_FLAG_ENABLED");

        if (isFlagEnabled) {
            AnalyticsTrackingFlag trackingFlag = AnalyticsTrackingFlag.valueOf(
                    trackingFlagString == null ? AnalyticsTrackingFlag.LOW_BANDWIDTH.toString() : trackingFlagString
            );

            switch (label) {
                case EVENT_DEVICE_MODEL:
                case EVENT_OS_VERSION:
                case EVENT_DEVICE_OS:
                    canAddEvent = trackingFlag.equals(AnalyticsTrackingFlag.HIGH_BANDWIDTH_BLOOD_GLUCOSE) ||
                            trackingFlag.equals(AnalyticsTrackingFlag.DEBUG) ||
                            trackingFlag.equals(AnalyticsTrackingFlag.HIGH_BANDWIDTH);
                    break;

                case EVENT_CLIENT_NAME:
                case EVENT_BUNDLE_ID:
                case EVENT_MCK_VERSION:
                case UUID:
                    canAddEvent = true;
                    break;
            }
        }

        return canAddEvent;
    }

    /**
     * The upload is due once at least 24 whole hours have passed since the stored value. toHours
     * truncates, so 23 hours 59 minutes gives 23 and is not due, while exactly 24 hours is.
     */
    protected boolean isUploadDue(String timingkey) {
        boolean uploadDue = false;
        Instant now = Instant.now();
        Instant lastUploadTime = Instant.ofEpochMilli(AnalyticsPrefs.getLong2(context, timingkey));

        if (Duration.between(lastUploadTime, now).toHours() >= 24) {
            uploadDue = true;
        }

        return uploadDue;
    }

    /**
     * True while the licence has set a tracking level (IS_ANALYTICS_FLAG_ENABLED).
     */
    protected boolean isTrackingEnabled() {
        return AnalyticsPrefs.getBoolean2(context, "IS_ANALYTICS_FLAG_ENABLED");
    }

    /**
     * The key the event upload is sent with: the encrypted package name, as in the headers.
     */
    protected String getApiKey() {
        return getBundleId();
    }

    /**
     * Returns false when there is no active network, or when it is not connected.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
