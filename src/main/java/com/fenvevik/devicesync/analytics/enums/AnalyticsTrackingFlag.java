/*
 * Names the tracking levels and modes as plain constants that carry no text.
 */
package com.fenvevik.devicesync.analytics.enums;

public enum AnalyticsTrackingFlag {
    LOW_BANDWIDTH,
    LOW_BANDWIDTH_BLOOD_GLUCOSE,
    HIGH_BANDWIDTH,
    HIGH_BANDWIDTH_BLOOD_GLUCOSE,
    DEBUG,
}
