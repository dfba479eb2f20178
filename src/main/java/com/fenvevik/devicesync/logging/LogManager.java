/*
 * Process-wide log filter that forwards messages to the native logger through NativeLogBridge.
 * setLogLevel enables native logging for any level other than NONE and sets the threshold that log
 * compares by enum ordinal.
 */
package com.fenvevik.devicesync.logging;

import android.content.Context;

import com.fenvevik.devicesync.enumeration.OneTouchLogLevel;

public final class LogManager {
    private OneTouchLogLevel logLevel = OneTouchLogLevel.NONE;
    private static LogManager instance;

    private LogManager() {
    }

    public static LogManager getInstance() {
        if (instance == null) {
            instance = new LogManager();
        }

        return instance;
    }

    public void setLogLevel(final Context context, final OneTouchLogLevel level) {
        if (level != OneTouchLogLevel.NONE) {
            NativeLogBridge.enableNativeLogging(context);
        }

        logLevel = level;
    }

    public void logDebug(final Context context, String message) {
        log(context, message, OneTouchLogLevel.DEBUG);
    }

    public void log(final Context context, final String message, final OneTouchLogLevel level) {
        // A message is written when the configured level's ordinal is at least the message
        // level's. The application context is passed, not the caller's context.
        if (logLevel.ordinal() >= level.ordinal()) {
            NativeLogBridge.writeNativeLog(context.getApplicationContext(), message,
                    level.ordinal());
        }
    }
}
