/*
 * Holds a request to write one target value of a meter. Command gets the WRITING_TARGET_RANGE
 * type, and the target type and value stay here for whatever runs the command.
 */
package com.fenvevik.devicesync.command;

import android.content.Context;

import com.fenvevik.devicesync.enumeration.BloodGlucoseTargetType;
import com.fenvevik.devicesync.model.CompletionListener;
import com.fenvevik.devicesync.model.OneTouchDevice;

/**
 * Request to write one target value (mg/dL) of a meter.
 */
public class WriteTargetRangeCommand extends Command<Integer> {
    /**
     * Neither field is checked here, so a null or any integer value passes through unchanged.
     */
    private final BloodGlucoseTargetType targetType;
    private final Integer value;

    public WriteTargetRangeCommand(Context context, OneTouchDevice device, CompletionListener<Integer> listener,
                                   BloodGlucoseTargetType targetType, Integer value) {
        super(context, device, listener, CommandType.WRITING_TARGET_RANGE);
        this.targetType = targetType;
        this.value = value;
    }

    public BloodGlucoseTargetType getTargetType() {
        return targetType;
    }

    public Integer getValue() {
        return value;
    }
}
