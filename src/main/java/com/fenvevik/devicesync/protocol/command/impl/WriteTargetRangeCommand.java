/*
 * Writes one glucose target limit. As in the read command, the packet is built only in
 * setDeviceType. It is an 8-byte payload {3, 10, 1, index, value bytes} sent with the write flag.
 * The index comes from the target type and, for LOW and HIGH, from the device type. parseResult
 * reads the reply as a little-endian integer.
 */
package com.fenvevik.devicesync.protocol.command.impl;

import com.fenvevik.devicesync.enumeration.BloodGlucoseTargetType;
import com.fenvevik.devicesync.enumeration.DeviceCommand;
import com.fenvevik.devicesync.enumeration.OneTouchDeviceType;
import com.fenvevik.devicesync.protocol.command.AbstractCommand;
import com.fenvevik.devicesync.util.BleUtil;

public class WriteTargetRangeCommand extends AbstractCommand {
    private final BloodGlucoseTargetType targetType;
    /**
     * All 32 bits are sent; for example, 180 (0xB4) becomes B4 00 00 00, and -1 becomes FF FF FF
     * FF.
     */
    private final int targetValue;

    public WriteTargetRangeCommand(BloodGlucoseTargetType targetType, int value) {
        this.targetType = targetType;
        this.targetValue = value;
    }

    public int parseResult(byte[] data) {
        return BleUtil.bytesToIntLe(data);
    }

    @Override
    public void setDeviceType(OneTouchDeviceType deviceType) {
        super.setDeviceType(deviceType);
        // Target value is sent little-endian after the 4-byte header
        byte[] payload = new byte[]{3, 10, 1, 0, (byte)(this.targetValue & 255), (byte)(this.targetValue >> 8 & 255), (byte)(this.targetValue >> 16 & 255), (byte)(this.targetValue >> 24 & 255)};
        // Stays 0 for a target type that matches no case.
        byte index = 0;
        // The index table matches the read command's, but the command byte here is always 3.
        switch(this.targetType) {
            case BEFORE_MEAL_LOW:
                index = 13;
                break;
            case BEFORE_MEAL_HIGH:
                index = 14;
                break;
            case AFTER_MEAL_LOW:
                index = 15;
                break;
            case AFTER_MEAL_HIGH:
                index = 16;
                break;
            case LOW:
                // Switches on the parameter; a null deviceType throws NullPointerException.
                switch(deviceType) {
                    case SELECT_PLUS_FLEX:
                        index = 9;
                        break;
                    case ULTRA_PLUS_FLEX:
                    case VERIO_FLEX:
                        index = 7;
                        break;
                    case ULTRA_PLUS_REFLECT:
                    case VERIO_REFLECT:
                        index = 11;
                        break;
                    default:
                        index = 7;
                }
                break;
            case HIGH:
                switch(deviceType) {
                    case SELECT_PLUS_FLEX:
                        index = 10;
                        break;
                    case ULTRA_PLUS_FLEX:
                    case VERIO_FLEX:
                        index = 8;
                        break;
                    case ULTRA_PLUS_REFLECT:
                    case VERIO_REFLECT:
                        index = 12;
                        break;
                    default:
                        index = 8;
                }
        }

        // The index replaces the placeholder at byte 3. For example, BEFORE_MEAL_HIGH with value
        // 180 gives {3, 10, 1, 14, 0xB4, 0, 0, 0}.
        payload[3] = index;
        this.parse(payload, true);
    }

    @Override
    public DeviceCommand getCommandType() {
        return DeviceCommand.WRITE_TARGET_RANGE;
    }
}
