package com.fenvevik.devicesync.util;

/**
 * The one switch for the licence refresh and analytics (network calls and the encrypted event
 * database). This build ships a placeholder analytics id and an example cloud host in BuildConfig,
 * so those features are off.
 */
public final class FeatureFlags {
    private FeatureFlags() {
    }

    public static boolean isEnabled() {
        return false;
    }
}
