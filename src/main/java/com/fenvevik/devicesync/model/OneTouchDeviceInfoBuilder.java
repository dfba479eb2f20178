/*
 * Collects device settings through chained setters and builds a OneTouchDeviceInfo from them.
 * Targets accumulate across putTarget calls, and a second put for the same type replaces the first
 * value.
 */
package com.fenvevik.devicesync.model;

import com.fenvevik.devicesync.enumeration.BloodGlucoseTargetType;
import com.fenvevik.devicesync.enumeration.UnitOfMeasure;

import java.util.HashMap;

public final class OneTouchDeviceInfoBuilder {

    private String name = null;
    private long clock = 0L;
    private UnitOfMeasure unitOfMeasure = null;
    private int recordCount = 0;
    /**
     * The same map object goes to every info this builder creates, so putTarget after build also
     * changes the targets of infos built earlier.
     */
    private HashMap<BloodGlucoseTargetType, Integer> targets = new HashMap<>();

    public OneTouchDeviceInfo build() {
        return new OneTouchDeviceInfo(name, clock, unitOfMeasure, targets, recordCount);
    }

    public OneTouchDeviceInfoBuilder setRecordCount(int recordCount) {
        this.recordCount = recordCount;
        return this;
    }

    public OneTouchDeviceInfoBuilder setClock(long clock) {
        this.clock = clock;
        return this;
    }

    public OneTouchDeviceInfoBuilder putTarget(BloodGlucoseTargetType bloodGlucoseTargetType, Integer value) {
        this.targets.put(bloodGlucoseTargetType, value);
        return this;
    }

    public OneTouchDeviceInfoBuilder setUnitOfMeasure(UnitOfMeasure unitOfMeasure) {
        this.unitOfMeasure = unitOfMeasure;
        return this;
    }

    /**
     * Stores the version in the field named name, which build passes in the constructor's software
     * version position.
     */
    public OneTouchDeviceInfoBuilder setSoftwareVersion(String softwareVersion) {
        this.name = softwareVersion;
        return this;
    }
}
