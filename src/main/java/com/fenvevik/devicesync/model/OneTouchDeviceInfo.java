/*
 * Carries a meter's reported settings: software version, clock, unit of measure, record count and
 * a map of glucose targets by type. It parcels them in a fixed order, with enum values as ordinals
 * and the map as a count followed by key and value pairs. CompletionDispatcher reads the targets,
 * version and unit to record analytics.
 */
package com.fenvevik.devicesync.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvevik.devicesync.enumeration.BloodGlucoseTargetType;
import com.fenvevik.devicesync.enumeration.UnitOfMeasure;

import java.util.HashMap;
import java.util.Map;

public final class OneTouchDeviceInfo implements Parcelable {

    public static final Creator<OneTouchDeviceInfo> CREATOR = new Creator<OneTouchDeviceInfo>() {
        @Override
        public OneTouchDeviceInfo createFromParcel(Parcel in) {
            return new OneTouchDeviceInfo(in);
        }

        @Override
        public OneTouchDeviceInfo[] newArray(int size) {
            return new OneTouchDeviceInfo[size];
        }
    };
    private final String mSoftwareVersion;
    private final long mClock;
    private final UnitOfMeasure mUnitOfMeasure;
    private final int mBloodGlucoseRecordCount;
    /**
     * Both constructors replace this initial map; the package constructor stores the caller's map
     * directly, so it is shared with whoever built it.
     */
    private HashMap<BloodGlucoseTargetType, Integer> mBloodGlucoseTargetTypeHashMap = new HashMap<>();

    protected OneTouchDeviceInfo(Parcel in) {
        mSoftwareVersion = in.readString();
        mClock = in.readLong();
        // Unit and target types travel as ordinals, so their enum constant order must match the
        // writer's.
        mUnitOfMeasure = UnitOfMeasure.values()[in.readInt()];
        mBloodGlucoseRecordCount = in.readInt();
        // The map arrives as a count and then that many pairs; for a count of 2 the next four ints
        // are key ordinal, value, key ordinal, value.
        int mapSize = in.readInt();
        mBloodGlucoseTargetTypeHashMap = new HashMap<>();
        for (int i = 0; i < mapSize; i++) {
            BloodGlucoseTargetType key = BloodGlucoseTargetType.values()[in.readInt()];
            int value = in.readInt();
            mBloodGlucoseTargetTypeHashMap.put(key, value);
        }
    }

    OneTouchDeviceInfo(String softwareVersion, long clock, UnitOfMeasure unitOfMeasure, HashMap<BloodGlucoseTargetType, Integer> targetTypeHashMap, int bloodGlucoseRecordCount) {
        this.mSoftwareVersion = softwareVersion;
        this.mClock = clock;
        this.mUnitOfMeasure = unitOfMeasure;
        this.mBloodGlucoseRecordCount = bloodGlucoseRecordCount;
        this.mBloodGlucoseTargetTypeHashMap = targetTypeHashMap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getBloodGlucoseRecordCount() {
        return mBloodGlucoseRecordCount;
    }

    /**
     * Returns the stored map itself, so changes made by a caller alter this object's targets.
     */
    public HashMap<BloodGlucoseTargetType, Integer> getBloodGlucoseTargets() {
        return mBloodGlucoseTargetTypeHashMap;
    }

    public long getClock() {
        return mClock;
    }

    public String getSoftwareVersion() {
        return mSoftwareVersion;
    }

    public UnitOfMeasure getUnitOfMeasure() {
        return mUnitOfMeasure;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSoftwareVersion);
        dest.writeLong(mClock);
        dest.writeInt(mUnitOfMeasure.ordinal());
        dest.writeInt(mBloodGlucoseRecordCount);
        // The size goes first so the reader knows how many pairs follow; pairs are written in
        // HashMap iteration order, which the reader does not rely on because it rebuilds a map.
        dest.writeInt(mBloodGlucoseTargetTypeHashMap.size());
        for (Map.Entry<BloodGlucoseTargetType, Integer> mapEntry : mBloodGlucoseTargetTypeHashMap.entrySet()) {
            dest.writeInt(mapEntry.getKey().ordinal());
            dest.writeInt(mapEntry.getValue());
        }
    }
}
