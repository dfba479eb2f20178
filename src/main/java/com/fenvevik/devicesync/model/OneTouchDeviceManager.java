/*
 * Keeps one manager per process, created by the first getInstance call; every later call returns
 * it and ignores its own arguments. executeOperation is overridden with an empty body, so commands
 * passed to it here do nothing.
 */
package com.fenvevik.devicesync.model;

import android.content.Context;

import com.fenvevik.devicesync.command.Command;
import com.fenvevik.devicesync.listener.OperationListener;

/**
 * Singleton used to execute operations against {@link OneTouchDevice Devices}.
 */

public class OneTouchDeviceManager extends OneTouchBaseDeviceManager {
    private static OneTouchDeviceManager sSingleton;

    private OneTouchDeviceManager(Context context) {
        super(context);
    }

    private OneTouchDeviceManager(Context context, boolean startScanning) {
        super(context, startScanning);
    }

    public static OneTouchDeviceManager getInstance(Context context) {
        if (sSingleton == null) {
            sSingleton = new OneTouchDeviceManager(context);
        }
        return sSingleton;
    }

    /**
     * Only the first call's startScanning value takes effect; if the one-argument form ran first,
     * the flag given here is ignored.
     */
    static OneTouchDeviceManager getInstance(Context context, boolean startScanning) {
        if (sSingleton == null) {
            sSingleton = new OneTouchDeviceManager(context, startScanning);
        }
        return sSingleton;
    }

    @Override
    protected void executeOperation(Command command, Context context, OneTouchDevice device, OperationListener operationListener) {
    }
}
