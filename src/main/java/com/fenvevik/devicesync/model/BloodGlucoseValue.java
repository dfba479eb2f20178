package com.fenvevik.devicesync.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvevik.devicesync.enumeration.UnitOfMeasure;

/**
 * This class represents blood glucose value returned from the DeviceSync Device.
 */
@SuppressWarnings("WeakerAccess")
public final class BloodGlucoseValue implements Parcelable {

    /**
     * Valid range of a reading in mg/dL; BloodGlucoseRecord.getError uses the same limits.
     */
    static final int MINIMUM_VALUE = 20;
    static final int MAXIMUM_VALUE = 600;

    /**
     * Parcelable CREATOR.
     */
    public static final Creator<BloodGlucoseValue> CREATOR = new Creator<BloodGlucoseValue>() {
        @Override
        public BloodGlucoseValue createFromParcel(final Parcel in) {
            return new BloodGlucoseValue(in);
        }

        @Override
        public BloodGlucoseValue[] newArray(final int size) {
            return new BloodGlucoseValue[size];
        }
    };
    private final int mRawValue;

    /**
     * Create a basic blood glucose value.
     *
     * @param rawValue the raw value in the blood glucose value.
     */
    public BloodGlucoseValue(final int rawValue) {
        mRawValue = rawValue;
    }

    protected BloodGlucoseValue(final Parcel in) {
        mRawValue = in.readInt();
    }

    /**
     * The raw value is already in mg/dL, so no conversion is needed.
     */
    private float getMGDLValue() {
        return mRawValue;
    }

    /**
     * Multiplies by 0.0555 and rounds to one decimal: 0.555 * raw rounds to tenths, then dividing
     * by 10 gives mmol/L. Example: 100 gives round(55.5) = 56, so 5.6.
     */
    private float getMMOLValue() {
        return Math.round(0.555f * mRawValue) / 10f;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Get the raw blood glucose value.
     *
     * @return blood glucose value.
     */
    public int getRawValue() {
        return mRawValue;
    }

    /**
     * Convert blood glucose value based on the requested {@link UnitOfMeasure}.
     *
     * @param uom requested unit of measure.
     * @return blood glucose value based on the UnitOfMeasure.
     */
    public float getValue(final UnitOfMeasure uom) {
        // Any unit other than MMOLL falls back to mg/dL. A null unit throws NullPointerException.
        switch (uom) {
            case MMOLL:
                return getMMOLValue();
            default:
                return getMGDLValue();
        }
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(mRawValue);
    }
}
