package com.fenvevik.devicesync.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * This class represents the response that a DeviceSync Device returns after requesting all the
 * existing Blood Glucose Records in the device.
 */
@SuppressWarnings("WeakerAccess")
public final class BloodGlucoseRecordResponse implements Parcelable {

    /**
     * Parcelable CREATOR.
     */
    public static final Creator<BloodGlucoseRecordResponse> CREATOR =
            new Creator<BloodGlucoseRecordResponse>() {
        @Override
        public BloodGlucoseRecordResponse createFromParcel(final Parcel in) {
            return new BloodGlucoseRecordResponse(in);
        }

        @Override
        public BloodGlucoseRecordResponse[] newArray(final int size) {
            return new BloodGlucoseRecordResponse[size];
        }
    };

    private final List<BloodGlucoseRecord> mBloodGlucoseRecords;
    private final int mLastAnchor;

    /**
     * createTypedArrayList pairs with writeTypedList; the anchor comes after the list in both
     * methods.
     */
    private BloodGlucoseRecordResponse(final Parcel in) {
        mBloodGlucoseRecords = in.createTypedArrayList(BloodGlucoseRecord.CREATOR);
        mLastAnchor = in.readInt();
    }

    /**
     * Create a basic record.
     *
     * @param bloodGlucoseRecords all blood glucose records returned from the device
     * @param lastAnchor last anchor
     */
    public BloodGlucoseRecordResponse(List<BloodGlucoseRecord> bloodGlucoseRecords, int lastAnchor) {
        // Stores the caller's list as given, so later changes to that list show through
        // getBloodGlucoseRecords.
        mBloodGlucoseRecords = bloodGlucoseRecords;
        mLastAnchor = lastAnchor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * all the blood glucose records has been read from the DeviceSync Device.
     *
     * @return all the blood glucose records
     */
    public List<BloodGlucoseRecord> getBloodGlucoseRecords() {
        return mBloodGlucoseRecords;
    }

    /**
     * the last index in the DeviceSync Device of the read records.
     *
     * @return the last index in the DeviceSync Device of the read records.
     */
    public int getLastAnchor() {
        return mLastAnchor;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeTypedList(mBloodGlucoseRecords);
        dest.writeInt(mLastAnchor);
    }
}
