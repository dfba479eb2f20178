package com.fenvevik.devicesync.logging;

import android.content.Context;

/**
 * Bridges Java code to native logging code.
 */

final class NativeLogBridge {
    // Enables native logging
    static void enableNativeLogging(Context context) {
        // NativeLog uses one-letter names; this wrapper keeps call sites readable and
        // package-private.
        NativeLog.b(context);
    }

    // Writes provided message to the native log
    static void writeNativeLog(Context context, String message, int severity) {
        NativeLog.a(context, message, severity);
    }
}
