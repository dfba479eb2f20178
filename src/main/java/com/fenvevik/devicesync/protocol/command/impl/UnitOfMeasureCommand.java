/*
 * Requests the meter's unit of measure and maps the reply's little-endian integer value to a
 * UnitOfMeasure constant.
 */
package com.fenvevik.devicesync.protocol.command.impl;

import com.fenvevik.devicesync.enumeration.DeviceCommand;
import com.fenvevik.devicesync.enumeration.UnitOfMeasure;
import com.fenvevik.devicesync.protocol.command.AbstractCommand;
import com.fenvevik.devicesync.util.BleUtil;

public class UnitOfMeasureCommand extends AbstractCommand {
    public UnitOfMeasureCommand() {
        byte[] cmd = new byte[0];
        this.parse(cmd, false);
    }

    /**
     * 0 gives MGDL and 1 gives MMOLL; any other value returns null, so callers must handle null.
     */
    public UnitOfMeasure parseUnitOfMeasure(byte[] data) {
        int uom = BleUtil.bytesToIntLe(data);
        if(uom == 0) {
            return UnitOfMeasure.MGDL;
        } else {
            return uom == 1?UnitOfMeasure.MMOLL:null;
        }
    }

    @Override
    public DeviceCommand getCommandType() {
        return DeviceCommand.READ_UNIT_OF_MEASURE;
    }
}
