package com.fenvevik.devicesync.enumeration;

/**
 * Target values a meter keeps. Stored by name and read back with valueOf, so names must not
 * change.
 */
public enum BloodGlucoseTargetType {
    /**
     * Renaming a constant makes valueOf throw on names stored earlier.
     */
    LOW,
    HIGH,
    BEFORE_MEAL_LOW,
    BEFORE_MEAL_HIGH,
    AFTER_MEAL_LOW,
    AFTER_MEAL_HIGH;
}
