/*
 * A calendar date of year, month and day, ordered field by field and printed in ISO form.
 */
package com.dortalia.fat12;

import java.util.Locale;

import org.threeten.bp.LocalDate;

public class Date implements Comparable<Date> {
    int year;
    int month;
    int day;

    public Date(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * Year decides the order, then month, then day.
     */
    @Override
    public int compareTo(Date o) {
        // Comparing 2024-03-07 with 2024-02-28: the years tie and month 3 beats 2, so the result
        // is positive.
        int cmp = Integer.compare(year, o.year);
        if (cmp == 0) cmp = Integer.compare(month, o.month);
        return cmp != 0 ? cmp : Integer.compare(day, o.day);
    }

    /**
     * LocalDate.of throws DateTimeException for out-of-range fields, such as month 13.
     */
    public LocalDate toLocalDate() {
        return LocalDate.of(year, month, day);
    }

    /**
     * ISO order, e.g. 2024-03-07.
     */
    public String toString() {
        return String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, day);
    }
}
