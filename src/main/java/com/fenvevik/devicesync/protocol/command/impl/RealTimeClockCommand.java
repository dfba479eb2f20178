/*
 * Reads the meter clock. A 4-byte reply is taken as little-endian device seconds and converted to
 * milliseconds by TimeUtil. Any other length yields a fixed fallback time instead.
 */
package com.fenvevik.devicesync.protocol.command.impl;

import com.fenvevik.devicesync.enumeration.DeviceCommand;
import com.fenvevik.devicesync.protocol.command.AbstractCommand;
import com.fenvevik.devicesync.util.BleUtil;
import com.fenvevik.devicesync.util.TimeUtil;

import java.util.Calendar;

public class RealTimeClockCommand extends AbstractCommand {
    public RealTimeClockCommand() {
        byte[] cmd = new byte[0];
        this.parse(cmd, false);
    }

    public Long parseTime(byte[] data) {
        long timeMs;
        if(this.hasTimestamp(data)) {
            timeMs = TimeUtil.fromDeviceSeconds(BleUtil.bytesToIntLe(data));
        } else {
            // A cleared Calendar has every field unset, so this gives the epoch start in local
            // time rather than the current time.
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            timeMs = calendar.getTimeInMillis();
        }

        return timeMs;
    }

    public boolean hasTimestamp(byte[] data) {
        // Null data throws NullPointerException here.
        return data.length == 4;
    }

    @Override
    public DeviceCommand getCommandType() {
        return DeviceCommand.READ_REAL_TIME_CLOCK;
    }
}
