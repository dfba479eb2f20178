package com.fenvevik.devicesync.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Start-up step of the licence refresh: stores when the app was last installed or updated, so an
 * update after the last licence sync makes LicenseManager fetch the licence again.
 */
public final class DeviceSyncInitializer {
    private DeviceSyncInitializer() {
    }

    public static void initialize(Context context) {
        try {
            // lastUpdateTime equals the install time until the app's first update.
            long lastUpdateTime = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            // If the package lookup fails, the time stored earlier stays unchanged.
            AnalyticsPrefs.putLong(context, "KEY_LAST_APP_UPDATED", lastUpdateTime);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }
}
