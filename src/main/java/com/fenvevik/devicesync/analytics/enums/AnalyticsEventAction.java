/*
 * Lists the analytics event actions, each holding the display text that getEventActionString
 * returns. AnalyticsReporter puts that text into the action field of every uploaded event.
 */
package com.fenvevik.devicesync.analytics.enums;

public enum AnalyticsEventAction {
    BG_RECORD_SYNCED("BG Record Synced"),
    METER_PAIRED("Meter Paired"),
    METER_CONNECTED("Meter Connected"),
    METER_DISCONNECTED("Meter Disconnected"),
    FIRMWARE_VERSION_RECEIVED("Firmware Version Received"),
    BLUETOOTH_MANAGER_STATE_UPDATED("Bluetooth Manager State Updated"),
    METER_CONNECTION_ERROR_OCCURRED("Meter Connection Error Occurred"),
    /**
     * The text says "Ranges" while the constant name is singular, so code that looks values up by
     * name must use the constant name.
     */
    TARGET_RANGE_RECEIVED("Target Ranges Received"),
    TARGET_RANGE_UPDATED("Target Ranges Updated"),
    SERVER_SYNC("Server Sync");

    private String text;

    AnalyticsEventAction(String action) {
        this.text = action;
    }

    public String getEventActionString() {
        return this.text;
    }
}
