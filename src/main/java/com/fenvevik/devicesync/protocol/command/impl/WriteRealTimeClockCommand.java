/*
 * Represents the WRITE_REAL_TIME_CLOCK command, taking a time in milliseconds; the constructor
 * converts it with TimeUtil.toDeviceSeconds and builds its request packet through parse.
 */
package com.fenvevik.devicesync.protocol.command.impl;

import com.fenvevik.devicesync.enumeration.DeviceCommand;
import com.fenvevik.devicesync.protocol.command.AbstractCommand;
import com.fenvevik.devicesync.util.TimeUtil;

public class WriteRealTimeClockCommand extends AbstractCommand {
    public WriteRealTimeClockCommand(long date) {
        long deviceSeconds = TimeUtil.toDeviceSeconds(date);
        byte[] result = new byte[]{};
        this.parse(result, false);
    }

    @Override
    public DeviceCommand getCommandType() {
        return DeviceCommand.WRITE_REAL_TIME_CLOCK;
    }
}
