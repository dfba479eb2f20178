/*
 * Decodes the meter's die ID reply by turning each pair of bytes into one character with
 * BleUtil.bytesToInt and trimming surrounding whitespace from the result.
 */
package com.fenvevik.devicesync.protocol.command.impl;

import com.fenvevik.devicesync.enumeration.DeviceCommand;
import com.fenvevik.devicesync.protocol.command.AbstractCommand;
import com.fenvevik.devicesync.util.BleUtil;

import java.util.Arrays;

public class DieIdCommand extends AbstractCommand {
    public DieIdCommand() {
        byte[] cmd = new byte[0];
        this.parse(cmd, false);
    }

    public String parseDieId(byte[] data) {
        StringBuilder sb = new StringBuilder();

        // Arrays.copyOfRange zero-pads past the end, so a 5-byte reply gives three characters, the
        // last built from one data byte and a zero.
        for(int i = 0; i < data.length; i += 2) {
            int ch = BleUtil.bytesToInt(Arrays.copyOfRange(data, i, i + 2), true);
            sb.append((char)ch);
        }

        return sb.toString().trim();
    }

    @Override
    public DeviceCommand getCommandType() {
        return DeviceCommand.READ_DIE_ID;
    }
}
