package com.fenvevik.devicesync.util;

/**
 * Checks a time to be written to a meter's clock.
 */
public final class TimestampValidator {
    private TimestampValidator() {
    }

    /**
     * True when the time, in milliseconds since the epoch, fits the meter's clock: an unsigned
     * 32-bit count of seconds from 2000-01-01.
     */
    public static boolean isValid(Long timestamp) {
        if (timestamp == null) {
            return false;
        }
        // Uses the phone's local offset, so the accepted range shifts with the time zone.
        long seconds = TimeUtil.toDeviceSeconds(timestamp);
        // 0xFFFFFFFF seconds is about 136 years after 2000.
        return seconds >= 0 && seconds <= 0xFFFFFFFFL;
    }
}
