/*
 * Describes a meter and carries it between Android components as a Parcelable and to JSON through
 * Jackson annotations on the fields. Identity is the serial number alone: equals, hashCode and
 * compareTo all use it. Scan data is kept only in memory and is neither parcelled nor serialised,
 * so a copy rebuilt from a parcel holds an empty array. Device operations are reached through
 * operations(), which creates one OneTouchOperation per instance.
 */
package com.fenvevik.devicesync.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fenvevik.devicesync.enumeration.OneTouchDeviceType;

/**
 * A JSON property named stability is skipped when reading rather than mapped to a field.
 */
@JsonIgnoreProperties("stability")
public final class OneTouchDevice implements Parcelable, Comparable<OneTouchDevice> {

    public static final Creator<OneTouchDevice> CREATOR = new Creator<OneTouchDevice>() {
        @Override
        public OneTouchDevice createFromParcel(Parcel in) {
            return new OneTouchDevice(in);
        }

        @Override
        public OneTouchDevice[] newArray(int size) {
            return new OneTouchDevice[size];
        }
    };
    @JsonProperty("deviceName")
    String mDeviceName;
    private byte[] mScanData;
    @JsonProperty("manufacturer")
    String mManufacturer;
    @JsonProperty("model")
    String mModelNumber;
    @JsonProperty("serialNumber")
    String mSerialNumber;
    @JsonProperty("identifier")
    String mIdentifier;
    @JsonProperty("deviceType")
    OneTouchDeviceType mOneTouchDeviceType;
    @JsonIgnore
    private OneTouchOperation mOneTouchOperation;

    protected OneTouchDevice() {}

    protected OneTouchDevice(Parcel in) {
        mDeviceName = in.readString();
        mManufacturer = in.readString();
        mModelNumber = in.readString();
        mSerialNumber = in.readString();
        mIdentifier = in.readString();
        // The type arrives as an ordinal, so the enum's constant order must match the writer's;
        // reordering the constants changes what an existing parcel decodes to.
        mOneTouchDeviceType = OneTouchDeviceType.values()[in.readInt()];
        // The scan bytes are not in the parcel, so an empty array is set here in place of them.
        mScanData = new byte[0];
    }

    OneTouchDevice(String deviceName, String manufacturer,
                     String modelNumber, String serialNumber, String identifier,
                    OneTouchDeviceType oneTouchDeviceType, byte[] scanData) {
        mDeviceName = deviceName;
        mManufacturer = manufacturer;
        mModelNumber = modelNumber;
        mSerialNumber = serialNumber;
        mIdentifier = identifier;
        mOneTouchDeviceType = oneTouchDeviceType;
        mScanData = scanData;
    }

    @Override
    public int compareTo(OneTouchDevice o) {
        // Compares the other device's serial with this one, which reverses string order: for this
        // = "100" and o = "200", "200".compareTo("100") is positive, so this device sorts after,
        // giving descending serials.
        return o.getSerialNumber().compareTo(getSerialNumber());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OneTouchDevice)) {
            return false;
        }
        return ((OneTouchDevice) obj).getSerialNumber().equals(getSerialNumber());
    }

    @Override
    public int hashCode() {
        // Hashes the serial number alone, as equals compares it alone.
        return mSerialNumber != null ? mSerialNumber.hashCode() : 0;
    }

    @JsonIgnore
    public String getIdentifier() {
        return mIdentifier;
    }

    @JsonIgnore
    public String getManufacturer() {
        return mManufacturer;
    }

    @JsonIgnore
    public String getModelNumber() {
        return mModelNumber;
    }

    @JsonIgnore
    public String getName() {
        return mDeviceName;
    }

    @JsonIgnore
    byte[] getScanData() {
        return mScanData;
    }

    @JsonIgnore
    public String getSerialNumber() {
        return mSerialNumber;
    }

    @JsonIgnore
    public OneTouchDeviceType getType() {
        return mOneTouchDeviceType;
    }

    /**
     * Creates the operations object on the first call and returns the same instance afterwards,
     * bound to this device.
     */
    public OneTouchOperation operations() {
        if (mOneTouchOperation == null) {
            mOneTouchOperation = new OneTouchOperation(this);
        }
        return mOneTouchOperation;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes five strings, then the type ordinal, in the same order the Parcel constructor
        // reads them; the two must change together.
        dest.writeString(mDeviceName);
        dest.writeString(mManufacturer);
        dest.writeString(mModelNumber);
        dest.writeString(mSerialNumber);
        dest.writeString(mIdentifier);
        dest.writeInt(mOneTouchDeviceType.ordinal());
    }
}
