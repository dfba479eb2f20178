/*
 * Lists analytics event categories with their display text, which AnalyticsReporter copies into
 * each event's category field.
 */
package com.fenvevik.devicesync.analytics.enums;

public enum AnalyticsEventCategory {
    BLOOD_GLUCOSE("Blood Glucose"),
    METER_INFO("Meter Info"),
    BLUETOOTH("Bluetooth");

    private String text;

    AnalyticsEventCategory(String category) {
        this.text = category;
    }

    public String getEventCategoryString() {
        return this.text;
    }
}
