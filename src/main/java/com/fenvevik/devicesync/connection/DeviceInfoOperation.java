/*
 * Reads a paired meter's settings into one OneTouchDeviceInfo: its clock, unit of measure, glucose
 * target limits, software revision and record count. createCommands lists the reads, and the base
 * operation routes each reply. Byte replies go to onBytesRead and string replies to onStringRead,
 * and both fill a shared builder. buildResult turns that builder into the final info. When
 * setClock is true, the meter clock is written first, so the clock read that follows reports the
 * newly written time.
 */
package com.fenvevik.devicesync.connection;

import android.content.Context;

import com.fenvevik.devicesync.protocol.command.AbstractCommand;
import com.fenvevik.devicesync.protocol.command.impl.GlucoseRecordCounterCommand;
import com.fenvevik.devicesync.protocol.command.impl.RealTimeClockCommand;
import com.fenvevik.devicesync.protocol.command.impl.TargetRangeCommand;
import com.fenvevik.devicesync.protocol.command.impl.UnitOfMeasureCommand;
import com.fenvevik.devicesync.protocol.command.impl.WriteRealTimeClockCommand;
import com.fenvevik.devicesync.connection.command.deviceinfo.ReadSoftwareRevisionCommand;
import com.fenvevik.devicesync.b.StringKey;
import com.fenvevik.devicesync.enumeration.BloodGlucoseTargetType;
import com.fenvevik.devicesync.enumeration.DeviceCommand;
import com.fenvevik.devicesync.enumeration.UnitOfMeasure;
import com.fenvevik.devicesync.logging.LogManager;
import com.fenvevik.devicesync.model.CompletionDispatcher;
import com.fenvevik.devicesync.model.OneTouchDevice;
import com.fenvevik.devicesync.model.OneTouchDeviceInfo;
import com.fenvevik.devicesync.model.OneTouchDeviceInfoBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class DeviceInfoOperation extends DeviceOperation<OneTouchDeviceInfo> {
    private final boolean setClock;
    /**
     * Collects values from the separate replies until buildResult; a value whose reply never
     * arrives stays at the builder's own default.
     */
    private final OneTouchDeviceInfoBuilder info = new OneTouchDeviceInfoBuilder();

    public DeviceInfoOperation(Context context, CompletionDispatcher<OneTouchDeviceInfo> dispatcher,
            OneTouchDevice pairedDevice, boolean setClock) {
        super(context, dispatcher, pairedDevice);

        LogManager.getInstance().logDebug(context, StringKey.DEVICE_INFO_OPERATION_STARTED.getString());
        this.setClock = setClock;
    }

    @Override
    void onStringRead(String value, DeviceCommand command) {
        // The software revision is the only reply delivered as a string, so only that command is
        // handled here.
        if (command == DeviceCommand.READ_SOFTWARE_REVISION) {
            info.setSoftwareVersion(value);
        }
    }

    @Override
    void onBytesRead(byte[] data, AbstractCommand command) {
        switch (command.getCommandType()) {
            case READ_REAL_TIME_CLOCK:
                final RealTimeClockCommand clockCmd = (RealTimeClockCommand) command;
                final long clock = clockCmd.parseTime(data);
                info.setClock(clock);
                break;
            case READ_UNIT_OF_MEASURE:
                final UnitOfMeasureCommand uomCmd = (UnitOfMeasureCommand) command;
                final UnitOfMeasure uom = uomCmd.parseUnitOfMeasure(data);
                info.setUnitOfMeasure(uom);
                break;
            case READ_TARGET_RANGE:
                final TargetRangeCommand targetCmd = (TargetRangeCommand) command;
                final int target = targetCmd.parseValue(data).getRawValue();
                // Each target is stored under the type held by its own command, so the HIGH, LOW
                // and meal-target replies fill separate entries even though they share one command
                // type.
                info.putTarget(targetCmd.getTargetType(), target);
                break;
            case READ_GLUCOSE_RECORD_COUNTER:
                GlucoseRecordCounterCommand counterCmd = (GlucoseRecordCounterCommand) command;
                final int recordCount = counterCmd.parseRecordCount(data);
                info.setRecordCount(recordCount);
                break;
            default:
                break;
        }
    }

    @Override
    AbstractCommand[] createCommands() {
        // Built fresh on each call, unlike the record operation, which caches its array.
        final List<AbstractCommand> commands = new ArrayList<>();

        if (setClock) {
            // Placed before the clock read so that the read returns the time just written.
            commands.add(new WriteRealTimeClockCommand(Calendar.getInstance().getTimeInMillis()));
        }

        commands.add(new RealTimeClockCommand());
        commands.add(new UnitOfMeasureCommand());
        commands.add(new TargetRangeCommand(BloodGlucoseTargetType.HIGH));
        commands.add(new TargetRangeCommand(BloodGlucoseTargetType.LOW));
        commands.add(new ReadSoftwareRevisionCommand());
        commands.add(new GlucoseRecordCounterCommand());

        // Reflect meters also report before-meal and after-meal limits, adding four more target
        // reads at the end of the list.
        if (device.getType().isReflectMeter()) {
            commands.add(new TargetRangeCommand(BloodGlucoseTargetType.BEFORE_MEAL_HIGH));
            commands.add(new TargetRangeCommand(BloodGlucoseTargetType.BEFORE_MEAL_LOW));
            commands.add(new TargetRangeCommand(BloodGlucoseTargetType.AFTER_MEAL_HIGH));
            commands.add(new TargetRangeCommand(BloodGlucoseTargetType.AFTER_MEAL_LOW));
        }

        return commands.toArray(new AbstractCommand[commands.size()]);
    }

    @Override
    OneTouchDeviceInfo buildResult() {
        return info.build();
    }
}
