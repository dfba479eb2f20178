package com.fenvevik.devicesync.util;

import java.util.TimeZone;

/**
 * Meter clock conversions. A meter counts seconds since 2000-01-01 00:00:00 on its own local
 * clock; a time read from it is returned as that local time read as UTC.
 */
public final class TimeUtil {
    /**
     * 2000-01-01T00:00:00Z in milliseconds since the epoch.
     */
    private static final long DEVICE_EPOCH_MILLIS = 946684800000L;

    private TimeUtil() {
    }

    /**
     * The meter's seconds, read as unsigned, as milliseconds since the epoch in the meter's local
     * time.
     */
    public static long fromDeviceSeconds(int seconds) {
        // The mask reads all 32 bits as unsigned, e.g. -1 gives 4294967295 seconds past 2000.
        return DEVICE_EPOCH_MILLIS + (seconds & 0xFFFFFFFFL) * 1000L;
    }

    /**
     * A time in milliseconds since the epoch as the meter's seconds, on this phone's local clock.
     */
    public static long toDeviceSeconds(long millis) {
        // Adds the phone's UTC offset at that moment, e.g. 7200000 ms at UTC+2. Division truncates
        // toward zero, so times before 2000 round up toward 0.
        return (millis + TimeZone.getDefault().getOffset(millis) - DEVICE_EPOCH_MILLIS) / 1000L;
    }
}
