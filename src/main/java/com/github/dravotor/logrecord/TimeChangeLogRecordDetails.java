package com.github.dravotor.logrecord;

import com.github.dravotor.HistoryLogRecord;
import com.github.dravotor.IBFRecord;
import com.github.dravotor.IBFTime;
import com.github.dravotor.Time;

import java.time.LocalTime;
import java.util.EnumSet;

import lombok.ToString;

@ToString
public class TimeChangeLogRecordDetails extends HistoryLogRecord {
    private Time timestamp;

    public TimeChangeLogRecordDetails(EnumSet<Flag> flags, IBFRecord.Iterator ibf) {
        super(flags);
        // The timestamp is the only field this record reads from its payload.
        this.timestamp = new IBFTime(ibf);
    }

    /**
     * Yields the new time of day that the record reports.
     */
    public LocalTime newTime() {
        return timestamp.toLocalTime();
    }
}
