package com.fenvevik.devicesync.model;

import com.fenvevik.devicesync.enumeration.BloodGlucoseCommentType;
import com.fenvevik.devicesync.enumeration.BloodGlucoseTestType;
import com.fenvevik.devicesync.enumeration.MealTag;
import com.fenvevik.devicesync.enumeration.SensorStatus;

/**
 * Helper class to assist in building {@link BloodGlucoseRecord BloodGlucoseRecords}.
 */

public final class BloodGlucoseRecordBuilder {
    /**
     * Unset fields stay null, zero, false, or Integer.MIN_VALUE for the two index fields, which
     * lets a record show that no index was given.
     */
    private BloodGlucoseValue value = null;
    private long timestamp = 0L;
    private BloodGlucoseTestType testType = null;
    private MealTag mealTag = null;
    private BloodGlucoseCommentType commentType = null;
    private int index = Integer.MIN_VALUE;
    private SensorStatus flags = null;
    private boolean specificToRequest = false;
    private int requestIndex = Integer.MIN_VALUE;
    private byte requestStatus = 0;

    public BloodGlucoseRecord build() {
        return new BloodGlucoseRecord(value, timestamp, testType, mealTag, commentType, index, flags,
                specificToRequest, requestIndex, requestStatus);
    }

    public BloodGlucoseRecordBuilder setStatus(byte status) {
        this.requestStatus = status;
        return this;
    }

    public BloodGlucoseRecordBuilder setIndex(int index) {
        this.index = index;
        return this;
    }

    public BloodGlucoseRecordBuilder setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public BloodGlucoseRecordBuilder setCommentType(BloodGlucoseCommentType commentType) {
        this.commentType = commentType;
        return this;
    }

    public BloodGlucoseRecordBuilder setTestType(BloodGlucoseTestType testType) {
        this.testType = testType;
        return this;
    }

    public BloodGlucoseRecordBuilder setMealTag(MealTag mealTag) {
        this.mealTag = mealTag;
        return this;
    }

    public BloodGlucoseRecordBuilder setFlags(SensorStatus flags) {
        this.flags = flags;
        return this;
    }

    public BloodGlucoseRecordBuilder setValue(BloodGlucoseValue value) {
        this.value = value;
        return this;
    }

    /**
     * Sets specificToRequest despite the method name.
     */
    public BloodGlucoseRecordBuilder setFlag(boolean specificToRequest) {
        this.specificToRequest = specificToRequest;
        return this;
    }

    /**
     * Sets requestIndex, not a result code.
     */
    public BloodGlucoseRecordBuilder setResultCode(int requestIndex) {
        this.requestIndex = requestIndex;
        return this;
    }
}
