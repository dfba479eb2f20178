/*
 * Lists the Google Analytics event categories, each with its display text.
 */
package com.fenvevik.devicesync.analytics.enums;

public enum GAEventCategory {
    DEVICE_INFO("Device Info"),
    APP_INFO("App Info");

    private String text;

    GAEventCategory(String category) {
        this.text = category;
    }

    public String getEventCategoryString() {
        return this.text;
    }
}
