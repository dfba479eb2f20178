/*
 * Record details that decode a timestamp from the record body when they are built and expose it as
 * a ThreeTen LocalTime through newTime().
 */
package com.dortalia.fat12.logrecord;

import com.dortalia.fat12.HistoryLogRecord;
import com.dortalia.fat12.IBFRecord;
import com.dortalia.fat12.IBFTime;
import com.dortalia.fat12.Time;

import org.threeten.bp.LocalTime;
import java.util.EnumSet;

import lombok.ToString;

@ToString
public class TimeChangeLogRecordDetails extends HistoryLogRecord {
    private Time timestamp;

    public TimeChangeLogRecordDetails(EnumSet<Flag> flags, IBFRecord.Iterator ibf) {
        super(flags);
        // Decoding happens here, so the iterator advances past the timestamp when the record is
        // built, not when newTime() is called.
        this.timestamp = new IBFTime(ibf);
    }

    public LocalTime newTime() {
        return timestamp.toLocalTime();
    }
}
