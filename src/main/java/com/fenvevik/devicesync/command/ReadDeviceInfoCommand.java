/*
 * Carries a request to read a meter's information: it adds only the READING_INFO type to Command,
 * and its listener receives a OneTouchDeviceInfo.
 */
package com.fenvevik.devicesync.command;

import android.content.Context;

import com.fenvevik.devicesync.model.CompletionListener;
import com.fenvevik.devicesync.model.OneTouchDevice;
import com.fenvevik.devicesync.model.OneTouchDeviceInfo;

/**
 * Request to read a meter's information.
 */
public class ReadDeviceInfoCommand extends Command<OneTouchDeviceInfo> {
    /**
     * Every argument goes straight to Command, and no other state is kept.
     */
    public ReadDeviceInfoCommand(Context context, OneTouchDevice device, CompletionListener<OneTouchDeviceInfo> listener) {
        super(context, device, listener, CommandType.READING_INFO);
    }
}
