/*
 * Converts nullable Instants to and from epoch-millisecond Longs, passing null through unchanged
 * both ways.
 */
package com.fenvevik.devicesync.database;

import org.threeten.bp.Instant;

public class InstantMillisConverter {
    public static Long toMillis(Instant instant) {
        return instant == null ? null : instant.toEpochMilli();
    }

    public static Instant toInstant(Long millis) {
        return millis == null ? null : Instant.ofEpochMilli(millis);
    }
}
