/*
 * Maps analytics labels and actions to the values sent with each event. toAction gives the action
 * a label reports and toCategory gives that action's category, so the two calls can be chained
 * from label to category. toGaCategory picks a Google Analytics category string for a GA label.
 * Each switch lists its special cases and sends everything else to a default.
 */
package com.fenvevik.devicesync.util;

import com.fenvevik.devicesync.analytics.enums.AnalyticsEventAction;
import com.fenvevik.devicesync.analytics.enums.AnalyticsEventCategory;
import com.fenvevik.devicesync.analytics.enums.AnalyticsEventLabel;
import com.fenvevik.devicesync.analytics.enums.GAEventCategory;
import com.fenvevik.devicesync.analytics.enums.GAEventLabel;

/**
 * The action an event label reports, the category of an action, and the category of a Google
 * Analytics label.
 */
public final class AnalyticsEventMapper {
    private AnalyticsEventMapper() {
    }

    /**
     * A null label throws a NullPointerException, because a switch on an enum reads its ordinal.
     */
    public static AnalyticsEventAction toAction(AnalyticsEventLabel label) {
        switch (label) {
            case BG_RECORD_INFO:
                return AnalyticsEventAction.BG_RECORD_SYNCED;
            case METER_TYPE:
                return AnalyticsEventAction.METER_PAIRED;
            case FIRMWARE_VERSION:
                return AnalyticsEventAction.FIRMWARE_VERSION_RECEIVED;
            case BLUETOOTH_MANAGER_STATE:
                return AnalyticsEventAction.BLUETOOTH_MANAGER_STATE_UPDATED;
            case METER_CONNECTION_TIME:
                return AnalyticsEventAction.METER_CONNECTED;
            case METER_DISCONNECTION_TIME:
                return AnalyticsEventAction.METER_DISCONNECTED;
            case TARGET_RANGES:
                return AnalyticsEventAction.TARGET_RANGE_RECEIVED;
            case ERROR:
                return AnalyticsEventAction.METER_CONNECTION_ERROR_OCCURRED;
            case SERVER_SYNC_TIME:
                return AnalyticsEventAction.SERVER_SYNC;
            // Any label not listed above lands here, including constants added to the enum later,
            // so a new label needs its own case or it will report a target update.
            default:
                // The single target values are written by the app.
                return AnalyticsEventAction.TARGET_RANGE_UPDATED;
        }
    }

    public static AnalyticsEventCategory toCategory(AnalyticsEventAction action) {
        switch (action) {
            case BG_RECORD_SYNCED:
            case SERVER_SYNC:
                return AnalyticsEventCategory.BLOOD_GLUCOSE;
            case METER_CONNECTED:
            case METER_DISCONNECTED:
            case BLUETOOTH_MANAGER_STATE_UPDATED:
            case METER_CONNECTION_ERROR_OCCURRED:
                return AnalyticsEventCategory.BLUETOOTH;
            // For example, METER_PAIRED, FIRMWARE_VERSION_RECEIVED, TARGET_RANGE_RECEIVED and
            // TARGET_RANGE_UPDATED all map to METER_INFO.
            default:
                return AnalyticsEventCategory.METER_INFO;
        }
    }

    /**
     * The three labels that describe the phone map to DEVICE_INFO, and every other label counts as
     * APP_INFO.
     */
    public static String toGaCategory(GAEventLabel label) {
        switch (label) {
            case EVENT_DEVICE_MODEL:
            case EVENT_DEVICE_OS:
            case EVENT_OS_VERSION:
                return GAEventCategory.DEVICE_INFO.getEventCategoryString();
            default:
                return GAEventCategory.APP_INFO.getEventCategoryString();
        }
    }
}
