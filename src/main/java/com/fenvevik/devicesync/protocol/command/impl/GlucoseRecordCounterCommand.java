/*
 * Requests the meter's glucose record count and decodes the reply as a little-endian integer
 * through BleUtil, from whatever length of data is passed.
 */
package com.fenvevik.devicesync.protocol.command.impl;

import com.fenvevik.devicesync.enumeration.DeviceCommand;
import com.fenvevik.devicesync.protocol.command.AbstractCommand;
import com.fenvevik.devicesync.util.BleUtil;

public class GlucoseRecordCounterCommand extends AbstractCommand {
    public GlucoseRecordCounterCommand() {
        byte[] cmd = new byte[0];
        this.parse(cmd, false);
    }

    public int parseRecordCount(byte[] data) {
        return BleUtil.bytesToIntLe(data);
    }

    @Override
    public DeviceCommand getCommandType() {
        return DeviceCommand.READ_GLUCOSE_RECORD_COUNTER;
    }
}
