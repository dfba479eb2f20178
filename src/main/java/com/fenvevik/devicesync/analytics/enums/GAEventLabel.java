/*
 * Lists the Google Analytics event labels. AnalyticsReporter sends each label's text as the event
 * action, and AnalyticsEventMapper maps the label to a category.
 */
package com.fenvevik.devicesync.analytics.enums;

public enum GAEventLabel {
    EVENT_DEVICE_MODEL("Device Model"),
    EVENT_DEVICE_OS("Device OS"),
    EVENT_OS_VERSION("OS Version"),
    EVENT_MCK_VERSION("MCK Version"),
    EVENT_BUNDLE_ID("Bundle Id"),
    EVENT_CLIENT_NAME("MCK Client Name"),
    UUID("UUID");

    private String text;

    GAEventLabel(String label) {
        this.text = label;
    }

    public String getEventLabelString() {
        return this.text;
    }
}
