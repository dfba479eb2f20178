/*
 * Collects the fields of one blood glucose record through chained setters, each of which stores a
 * value and returns the same builder, and hands them all to the BloodGlucoseRecord constructor in
 * build. Nothing is checked. A field left unset reaches the record with its starting value: null
 * for the object fields, 0 for the timestamp and raw comment, false for corrupt, and
 * Integer.MIN_VALUE for the serial and index.
 */
package com.fenvevik.devicesync.model;

import com.fenvevik.devicesync.enumeration.BloodGlucoseCommentType;
import com.fenvevik.devicesync.enumeration.BloodGlucoseTestType;
import com.fenvevik.devicesync.enumeration.MealTag;
import com.fenvevik.devicesync.enumeration.SensorStatus;

/**
 * Helper class to assist in building {@link BloodGlucoseRecord BloodGlucoseRecords}.
 */

public final class BloodGlucoseRecordBuilder {
    private BloodGlucoseValue value = null;
    private long timestamp = 0L;
    private BloodGlucoseTestType testType = null;
    private MealTag mealTag = null;
    private BloodGlucoseCommentType commentType = null;
    /**
     * Starts at Integer.MIN_VALUE rather than 0, so a record whose serial was never set can be
     * told apart from one whose serial is 0; the record index below follows the same rule.
     */
    private int recordSerial = Integer.MIN_VALUE;
    private SensorStatus sensorStatus = null;
    private boolean corrupt = false;
    private int recordIndex = Integer.MIN_VALUE;
    private byte rawComment = 0;

    /**
     * Passes the fields in the constructor's positional order. The builder is not reset, so each
     * call makes a new record from the values held at that moment; a later setter call followed by
     * another build yields a second record that differs only in that value.
     */
    public BloodGlucoseRecord build() {
        return new BloodGlucoseRecord(value, timestamp, testType, mealTag, commentType, recordSerial, sensorStatus,
                corrupt, recordIndex, rawComment);
    }

    public BloodGlucoseRecordBuilder setRawComment(byte rawComment) {
        this.rawComment = rawComment;
        return this;
    }

    public BloodGlucoseRecordBuilder setRecordSerial(int recordSerial) {
        this.recordSerial = recordSerial;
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

    public BloodGlucoseRecordBuilder setSensorStatus(SensorStatus sensorStatus) {
        this.sensorStatus = sensorStatus;
        return this;
    }

    public BloodGlucoseRecordBuilder setValue(BloodGlucoseValue value) {
        this.value = value;
        return this;
    }

    public BloodGlucoseRecordBuilder setCorrupt(boolean corrupt) {
        this.corrupt = corrupt;
        return this;
    }

    public BloodGlucoseRecordBuilder setRecordIndex(int recordIndex) {
        this.recordIndex = recordIndex;
        return this;
    }
}
