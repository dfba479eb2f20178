/*
 * Holds a time of day as separate hour, minute and second fields, with an ordering, a conversion
 * to a threetenbp LocalTime and a zero-padded text form.
 */
package com.dortalia.fat12;

import java.util.Locale;

import org.threeten.bp.LocalTime;

public class Time implements Comparable<Time> {
    int hour;
    int minute;
    int second;

    public Time(int hour, int minute, int second) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    /**
     * Hour decides the order, then minute, then second.
     */
    @Override
    public int compareTo(Time o) {
        int cmp = Integer.compare(hour, o.hour);
        if (cmp == 0) cmp = Integer.compare(minute, o.minute);
        return cmp != 0 ? cmp : Integer.compare(second, o.second);
    }

    public LocalTime toLocalTime() {
        // LocalTime.of throws DateTimeException for an out-of-range field, such as hour 24 or
        // second 60, because the constructor checks nothing.
        return LocalTime.of(hour, minute, second);
    }

    /**
     * 24-hour clock, e.g. 08:05:30.
     */
    public String toString() {
        return String.format(Locale.ROOT, "%02d:%02d:%02d", hour, minute, second);
    }
}
