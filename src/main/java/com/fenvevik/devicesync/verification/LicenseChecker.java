/*
 * Decides whether the running app may use the library. A package name on the fixed list passes at
 * once. Otherwise, when the feature flag is on, the license manager is asked to refresh. The
 * result then needs both the native check and a stored license status that is absent or ACTIVE.
 */
package com.fenvevik.devicesync.verification;

import android.content.Context;

import com.fenvevik.devicesync.licensing.LicenseManager;
import com.fenvevik.devicesync.util.AnalyticsPrefs;
import com.fenvevik.devicesync.util.FeatureFlags;
import com.fenvevik.devicesync.license.model.LicenseStatus;

import java.util.Arrays;
import java.util.List;

public final class LicenseChecker {

    static List<String> allowedPackages = Arrays.asList(
            "com.fenvevik.reveal.dev",
            "com.fenvevik.reveal.demo",
            "com.fenvevik.reveal.stage",
            "com.fenvevik.reveal.adhoctest",
            "com.fenvevik.reveal",
            "com.fenvevik.norfolk",
            "com.fenvevik.norfolk.development",
            "com.fenvevik.norfolk.demo",
            "com.fenvevik.norfolk.stage",
            "com.fenvevik.norfolk.adhoctest");

    public static boolean isLicensed(Context context) {
        // An exact match on the app's package name skips every other check.
        if (allowedPackages.contains(context.getPackageName())) {
            return true;
        }

        if (FeatureFlags.isEnabled()) {
            final LicenseManager licenseManager =
                    LicenseManager.getInstance(context);
            licenseManager.refreshLicense();
        }

        try {
            // The && short-circuits, so the stored status is read only when the native call
            // returns true. Any exception from either call yields false.
            return NativeLicenseVerifier.b(context, context.getAssets()) &&
                    isLicenseActive(context);

        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isLicenseActive(Context context) {
        String licenseStatus = AnalyticsPrefs.getString2(context, "KEY_LICENSE_STATUS");

        if (licenseStatus != null) {
            // valueOf throws on an unrecognised name, and the caller's catch turns that into
            // false.
            return LicenseStatus.valueOf(licenseStatus).equals(LicenseStatus.ACTIVE);
        }

        // No stored status counts as active.
        return true;
    }

}
