/*
 * Requests the meter's test counter and decodes the reply as a little-endian integer through
 * BleUtil, from whatever length of data is passed.
 */
package com.fenvevik.devicesync.protocol.command.impl;

import com.fenvevik.devicesync.enumeration.DeviceCommand;
import com.fenvevik.devicesync.protocol.command.AbstractCommand;
import com.fenvevik.devicesync.util.BleUtil;

public class TestCounterCommand extends AbstractCommand {
    public TestCounterCommand() {
        byte[] cmd = new byte[0];
        this.parse(cmd, false);
    }

    public int parseTestCount(byte[] data) {
        return BleUtil.bytesToIntLe(data);
    }

    @Override
    public DeviceCommand getCommandType() {
        return DeviceCommand.READ_TEST_COUNTER;
    }
}
