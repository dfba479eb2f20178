package com.fenvevik.devicesync.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvevik.devicesync.enumeration.BloodGlucoseCommentType;
import com.fenvevik.devicesync.enumeration.BloodGlucoseRecordError;
import com.fenvevik.devicesync.enumeration.BloodGlucoseTestType;
import com.fenvevik.devicesync.enumeration.EventTag;
import com.fenvevik.devicesync.enumeration.MealTag;
import com.fenvevik.devicesync.enumeration.SensorStatus;

import java.util.ArrayList;

/**
 * This class represents a blood glucose record returned from the DeviceSync Device. The record is
 * one of the members of {@link BloodGlucoseRecordResponse}.
 */
@SuppressWarnings("WeakerAccess")
public class BloodGlucoseRecord implements Parcelable {

    /**
     * Parcelable CREATOR.
     */
    public static final Creator<BloodGlucoseRecord> CREATOR = new Creator<BloodGlucoseRecord>() {
        @Override
        public BloodGlucoseRecord createFromParcel(Parcel in) {
            return new BloodGlucoseRecord(in);
        }

        @Override
        public BloodGlucoseRecord[] newArray(int size) {
            return new BloodGlucoseRecord[size];
        }
    };
    /**
     * All fields are final, so a record cannot change after it is built or unparcelled.
     */
    private final int mAnchor;
    private final int mBatteryLevel;
    private final BloodGlucoseCommentType mComment;
    private final SensorStatus mDeviceError;
    private final long mDate;
    private final MealTag mMealTag;
    private final BloodGlucoseTestType mTestType;
    private final BloodGlucoseValue mValue;
    private final boolean mIsCorrupted;
    private final ArrayList<EventTag> mEventTags;

    BloodGlucoseRecord(final BloodGlucoseValue value,
                       final long date,
                       final BloodGlucoseTestType testType,
                       final MealTag mealTag,
                       final BloodGlucoseCommentType comment,
                       final int batteryLevel,
                       final SensorStatus deviceError,
                       final boolean isCorrupted,
                       final int anchor,
                       final byte eventTags) {
        mValue = value;
        mDate = date;
        mTestType = testType;
        mMealTag = mealTag;
        mComment = comment;
        mBatteryLevel = batteryLevel;
        mDeviceError = deviceError;
        mIsCorrupted = isCorrupted;
        mAnchor = anchor;
        // The event tags arrive as a single flags byte and are expanded into a list once, here.
        mEventTags = EventTag.fromFlags(eventTags);
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them.
     */
    private BloodGlucoseRecord(Parcel in) {
        mValue = in.readParcelable(BloodGlucoseValue.class.getClassLoader());
        mDate = in.readLong();
        // Enums travel as ordinals, so reordering any of these enums breaks parcels written by
        // code that uses the old order.
        mTestType = BloodGlucoseTestType.values()[in.readInt()];
        mMealTag = MealTag.values()[in.readInt()];
        mComment = BloodGlucoseCommentType.values()[in.readInt()];
        mBatteryLevel = in.readInt();
        mDeviceError = SensorStatus.values()[in.readInt()];
        mIsCorrupted = in.readByte() != 0;
        mAnchor = in.readInt();
        mEventTags = EventTag.fromFlags(in.readByte());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The index in the DeviceSync Device of this record.
     *
     * @return the index in the DeviceSync Device of this record.
     */
    public int getAnchor() {
        return mAnchor;
    }

    /**
     * The current battery level in the DeviceSync Device.
     *
     * @return the current battery level in the DeviceSync Device.
     */
    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    /**
     * The {@link BloodGlucoseCommentType} that is included with the record; may be empty.
     *
     * @return the {@link BloodGlucoseCommentType} that is included with the record.
     */
    public BloodGlucoseCommentType getComment() {
        return mComment;
    }

    /**
     * The date of this record.
     *
     * @return the date of this record.
     */
    public long getDate() {
        return mDate;
    }

    /**
     * The {@link BloodGlucoseRecordError} that occurred during the measurement of the blood glucose
     * value that is contained in the record; may be empty if no error occurs.
     *
     * @return the {@link BloodGlucoseRecordError} that occurred during the measurement of the blood
     * glucose value that is contained in the record.
     */
    public BloodGlucoseRecordError getError() {
        if (mDeviceError == SensorStatus.HIGH_GLUCOSE) return BloodGlucoseRecordError.HIGH_GLUCOSE;
        if (mDeviceError == SensorStatus.LOW_GLUCOSE) return BloodGlucoseRecordError.LOW_GLUCOSE;
        // getValue() returns -1 when the sensor reports an error, and the range check below is
        // then skipped. For example, 15 gives LOW_GLUCOSE and 601 gives HIGH_GLUCOSE.
        if (getValue() > -1) {
            if (getValue() < BloodGlucoseValue.MINIMUM_VALUE) return BloodGlucoseRecordError.LOW_GLUCOSE;
            if (getValue() > BloodGlucoseValue.MAXIMUM_VALUE) return BloodGlucoseRecordError.HIGH_GLUCOSE;
        }
        return BloodGlucoseRecordError.NO_ERROR;
    }

    /**
     * The EventTags on this blood glucose record.
     */
    public ArrayList<EventTag> getEventTags() {
        return mEventTags;
    }

    /**
     * Retrieve the EventTags on this blood glucose record as a formatted string.
     */
    public String getEventTagsAsString() {
        return EventTag.toDisplayString(mEventTags);
    }

    /**
     * The {@link MealTag} that is included with the record; may be empty.
     *
     * @return the {@link MealTag} that is included with the record.
     */
    public MealTag getMealTag() {
        return mMealTag;
    }

    /**
     * The {@link BloodGlucoseTestType} that is included with the record.
     *
     * @return the {@link BloodGlucoseTestType} that is included with the record.
     */
    public BloodGlucoseTestType getTestType() {
        return mTestType;
    }

    /**
     * The blood glucose value measured in milligrams per deciliter (mg/dL).
     *
     * @return the blood glucose value measured in milligrams per deciliter (mg/dL).
     */
    public int getValue() {
        // -1 is the marker for "no valid reading". Callers must check for it before using the
        // value as mg/dL.
        if (mDeviceError != null && mDeviceError.isError()) {
            return -1;
        } else {
            return mValue.getRawValue();
        }
    }

    /**
     * Indicates whether the data record is corrupted or valid.
     *
     * @return Indicates whether the data record is corrupted or valid.
     */
    public boolean isCorrupted() {
        return mIsCorrupted;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format that the Parcel constructor reads back.
        dest.writeParcelable(mValue, flags);
        dest.writeLong(mDate);
        dest.writeInt(mTestType.ordinal());
        dest.writeInt(mMealTag.ordinal());
        dest.writeInt(mComment.ordinal());
        dest.writeInt(mBatteryLevel);
        // Calls ordinal() on every enum field, so a record with any null enum throws on write.
        dest.writeInt(mDeviceError.ordinal());
        dest.writeByte((byte) (mIsCorrupted ? 1 : 0));
        dest.writeInt(mAnchor);
        // Event tags are packed back into one flags byte, matching EventTag.fromFlags on read.
        dest.writeByte(EventTag.toFlags(mEventTags));
    }
}
