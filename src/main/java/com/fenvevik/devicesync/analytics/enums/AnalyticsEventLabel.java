/*
 * Lists analytics event labels with their display text. Stored event records keep the constant
 * name, which AnalyticsReporter turns back into a label with valueOf.
 */
package com.fenvevik.devicesync.analytics.enums;

public enum AnalyticsEventLabel {
    /**
     * Renaming or removing a constant stops records stored under the old name from loading,
     * because valueOf then throws.
     */
    BG_RECORD_INFO("BG Record Info"),
    METER_TYPE("Meter Type"),
    FIRMWARE_VERSION("Firmware Version"),
    BLUETOOTH_MANAGER_STATE("Bluetooth Manager State"),
    METER_CONNECTION_TIME("Meter Connection Time"),
    METER_DISCONNECTION_TIME("Meter Disconnection Time"),
    TARGET_RANGES("Target Ranges"),
    TARGET_RANGE_LOW("Target Range Low"),
    TARGET_RANGE_HIGH("Target Range High"),
    BEFORE_MEAL_LOW("Before Meal Low"),
    BEFORE_MEAL_HIGH("Before Meal High"),
    AFTER_MEAL_LOW("After Meal Low"),
    AFTER_MEAL_HIGH("After Meal High"),
    ERROR("Error"),
    SERVER_SYNC_TIME("Server Sync Time");

    private String text;

    AnalyticsEventLabel(String label) {
        this.text = label;
    }

    public String getEventLabelString() {
        return this.text;
    }
}
