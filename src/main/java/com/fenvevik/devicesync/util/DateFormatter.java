/*
 * Formats instants as UTC text with milliseconds for analytics; all three methods end in one
 * shared formatter.
 */
package com.fenvevik.devicesync.util;

import org.threeten.bp.Instant;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * Times as analytics text: ISO-8601 in UTC with milliseconds, e.g. 2024-05-01T10:00:00.000Z.
 */
public final class DateFormatter {
    /**
     * An Instant has no date fields, so the zone is required; the literal Z is correct only
     * because that zone is fixed to UTC.
     */
    private static final DateTimeFormatter FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private DateFormatter() {
    }

    public static String formatNow() {
        return formatInstant(Instant.now());
    }

    public static String formatUtcMillis(long millis) {
        return formatInstant(Instant.ofEpochMilli(millis));
    }

    public static String formatInstant(Instant instant) {
        return FORMAT.format(instant);
    }
}
