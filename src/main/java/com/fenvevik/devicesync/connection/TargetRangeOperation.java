/*
 * Writes a single glucose target limit of a given type to the meter and returns the meter's parsed
 * answer as an Integer. createCommands queues one write command. onBytesRead stores the parsed
 * reply of that command in result, and buildResult returns it.
 */
package com.fenvevik.devicesync.connection;

import android.content.Context;

import com.fenvevik.devicesync.protocol.command.AbstractCommand;
import com.fenvevik.devicesync.protocol.command.impl.WriteTargetRangeCommand;
import com.fenvevik.devicesync.b.StringKey;
import com.fenvevik.devicesync.enumeration.BloodGlucoseTargetType;
import com.fenvevik.devicesync.enumeration.DeviceCommand;
import com.fenvevik.devicesync.logging.LogManager;
import com.fenvevik.devicesync.model.CompletionDispatcher;
import com.fenvevik.devicesync.model.OneTouchDevice;

/**
 * The device target range operation.
 */
public final class TargetRangeOperation extends DeviceOperation<Integer> {
    private final BloodGlucoseTargetType targetType;
    private final Integer value;

    /**
     * Stays 0 unless a WRITE_TARGET_RANGE reply is parsed.
     */
    private int result;

    public TargetRangeOperation(Context context, CompletionDispatcher<Integer> dispatcher, OneTouchDevice pairedDevice,
            BloodGlucoseTargetType targetType, Integer value) {
        super(context, dispatcher, pairedDevice);
        LogManager.getInstance().logDebug(context, StringKey.TARGET_RANGE_OPERATION_STARTED.getString());
        this.targetType = targetType;
        this.value = value;
    }

    @Override
    void onStringRead(String value, DeviceCommand command) {}

    @Override
    void onBytesRead(byte[] data, AbstractCommand command) {
        // Replies of any other command type are ignored and leave result unchanged.
        if (command.getCommandType() == DeviceCommand.WRITE_TARGET_RANGE) {
            final WriteTargetRangeCommand writeTargetRangeCommand = (WriteTargetRangeCommand) command;
            result = writeTargetRangeCommand.parseResult(data);
        }
    }

    @Override
    AbstractCommand[] createCommands() {
        return new AbstractCommand[] { new WriteTargetRangeCommand(targetType, value) };
    }

    @Override
    Integer buildResult() {
        return result;
    }
}
