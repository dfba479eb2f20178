/*
 * Sensor status codes, each with a fixed integer value.
 */
package com.fenvevik.devicesync.enumeration;

/*
 * Sensor Error Types
 */
public enum SensorStatus {
    NO_ERROR(0),
    BATTERY_LOW(1),
    SENSOR_MALFUNCTION(2),
    STRIP_UNDER_FILL(3),
    STRIP_INSERTION_ERROR(4),
    HIGH_GLUCOSE(5),
    LOW_GLUCOSE(6),
    HIGH_TEMPERATURE(7),
    LOW_TEMPERATURE(8);

    private int value;

    SensorStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * HIGH_GLUCOSE and LOW_GLUCOSE count as non-errors alongside NO_ERROR; every other status,
     * such as BATTERY_LOW, is an error.
     */
    public boolean isError() {
        return (value != NO_ERROR.getValue()
                && value != HIGH_GLUCOSE.getValue()
                && value != LOW_GLUCOSE.getValue());
    }
}
