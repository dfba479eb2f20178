/*
 * Carries the filter for a blood glucose read through the manager's stack. The base Command holds
 * the device, context and listener, with the type fixed to READING_BLOOD_GLUCOSE, and this class
 * adds the record index and test type.
 */
package com.fenvevik.devicesync.command;

import android.content.Context;

import com.fenvevik.devicesync.enumeration.BloodGlucoseTestType;
import com.fenvevik.devicesync.model.BloodGlucoseRecordResponse;
import com.fenvevik.devicesync.model.CompletionListener;
import com.fenvevik.devicesync.model.OneTouchDevice;

/**
 * Request to read glucose records after a record index (null for all), of one test type (null
 * for every type).
 */
public class ReadBloodGlucoseCommand extends Command<BloodGlucoseRecordResponse> {
    /**
     * A boxed Integer, so that null can mean no starting index.
     */
    private final Integer recordIndex;
    private final BloodGlucoseTestType testType;

    public ReadBloodGlucoseCommand(Context context, OneTouchDevice device, CompletionListener<BloodGlucoseRecordResponse> listener,
                                   Integer recordIndex, BloodGlucoseTestType testType) {
        super(context, device, listener, CommandType.READING_BLOOD_GLUCOSE);
        this.recordIndex = recordIndex;
        this.testType = testType;
    }

    public Integer getRecordIndex() {
        return recordIndex;
    }

    public BloodGlucoseTestType getTestType() {
        return testType;
    }
}
