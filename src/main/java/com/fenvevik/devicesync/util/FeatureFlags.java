package com.fenvevik.devicesync.util;

/**
 * The one switch for the licence refresh and analytics (network calls and the encrypted event
 * database).
 */
public final class FeatureFlags {
    private FeatureFlags() {
    }

    public static boolean isEnabled() {
        // Fixed to true; returning false turns off both the licence refresh and analytics.
        return true;
    }
}
