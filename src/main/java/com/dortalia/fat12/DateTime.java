/*
 * Pairs a Date and a Time into one comparable point in time that can be printed or turned into a
 * threetenbp LocalDateTime.
 */
package com.dortalia.fat12;

import org.threeten.bp.LocalDateTime;

public class DateTime implements Comparable<DateTime>{
    private Date date;
    private Time time;

    public DateTime(Integer year, Integer month, Integer day, Integer hour, Integer minute, Integer second) {
        date = new Date(year, month, day);
        time = new Time(hour, minute, second);
    }

    public String toString() {
        return date.toString() + " " + time.toString();
    }

    @Override
    public int compareTo(DateTime o) {
        // Dates are compared first; the times count only when the dates are equal.
        int datecmp = date.compareTo(o.date);
        if(datecmp != 0){
            return datecmp;
        }
        return time.compareTo(o.time);
    }

    public LocalDateTime toLocalDateTime(){
        // The result has no time zone or offset.
        return LocalDateTime.of(date.toLocalDate(), time.toLocalTime());
    }
}
