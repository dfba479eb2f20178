/*
 * Reads one blood glucose target limit. The packet is built in setDeviceType, not in the
 * constructor, so getPacket returns null until that method is called. setDeviceType picks a
 * payload {cmd, 10, 2, index} from the target type and, for LOW and HIGH, from the device type.
 * parseValue turns the little-endian reply into a BloodGlucoseValue.
 */
package com.fenvevik.devicesync.protocol.command.impl;

import com.fenvevik.devicesync.enumeration.BloodGlucoseTargetType;
import com.fenvevik.devicesync.enumeration.DeviceCommand;
import com.fenvevik.devicesync.enumeration.OneTouchDeviceType;
import com.fenvevik.devicesync.model.BloodGlucoseValue;
import com.fenvevik.devicesync.protocol.command.AbstractCommand;
import com.fenvevik.devicesync.util.BleUtil;

public class TargetRangeCommand extends AbstractCommand {
    private final BloodGlucoseTargetType targetType;
    /**
     * Hides the inherited deviceType field; setDeviceType assigns both.
     */
    private OneTouchDeviceType deviceType;

    public TargetRangeCommand(BloodGlucoseTargetType targetType) {
        this.targetType = targetType;
    }

    public BloodGlucoseValue parseValue(byte[] data) {
        int value = BleUtil.bytesToIntLe(data);
        return new BloodGlucoseValue(value);
    }

    @Override
    public void setDeviceType(OneTouchDeviceType deviceType) {
        this.deviceType = deviceType;
        super.setDeviceType(deviceType);
        // Command byte 4 with a read flag is the default; only LOW and HIGH on ULTRA_PLUS_FLEX or
        // VERIO_FLEX switch to byte 3 with the write flag set.
        byte cmd = 4;
        boolean write = false;
        byte index;
        // BEFORE_MEAL_LOW to AFTER_MEAL_HIGH map to 13-16 on every device; LOW maps to 9, 7 or 11
        // and HIGH to 10, 8 or 12 by device. For example, HIGH on VERIO_FLEX gives {3, 10, 2, 8}
        // as a write.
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
                // A null deviceType here throws NullPointerException, as switching on a null enum
                // always does.
                switch(this.deviceType) {
                    case SELECT_PLUS_FLEX:
                        index = 9;
                        break;
                    case ULTRA_PLUS_FLEX:
                    case VERIO_FLEX:
                        index = 7;
                        cmd = 3;
                        write = true;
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
                switch(this.deviceType) {
                    case SELECT_PLUS_FLEX:
                        index = 10;
                        break;
                    case ULTRA_PLUS_FLEX:
                    case VERIO_FLEX:
                        index = 8;
                        cmd = 3;
                        write = true;
                        break;
                    case ULTRA_PLUS_REFLECT:
                    case VERIO_REFLECT:
                        index = 12;
                        break;
                    default:
                        index = 8;
                }
                break;
            // Any other target type gets index 0.
            default:
                index = 0;
        }

        byte[] payload = new byte[]{cmd, 10, 2, index};
        // Each call rebuilds the packet, so a second call with another device type replaces the
        // earlier payload.
        this.parse(payload, write);
    }

    @Override
    public DeviceCommand getCommandType() {
        return DeviceCommand.READ_TARGET_RANGE;
    }

    public BloodGlucoseTargetType getTargetType() {
        return this.targetType;
    }
}
