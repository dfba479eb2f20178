package com.fenvevik.devicesync.logging;

import android.content.Context;

/**
 * Interface directly into native functions/objects.
 */
public final class NativeLog {

    // Enables logging
    public static native void b(Context context);

    // Writes provided message to log
    public static native void a(Context context, String message, int severity);
}
