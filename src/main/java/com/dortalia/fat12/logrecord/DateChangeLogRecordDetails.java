/*
 * Reads a date change history record, whose payload is a single date taken by the iterator's
 * nextDate.
 */
package com.dortalia.fat12.logrecord;

import com.dortalia.fat12.Date;
import com.dortalia.fat12.HistoryLogRecord;
import com.dortalia.fat12.IBFRecord;

import java.util.EnumSet;

import lombok.ToString;

@ToString
public class DateChangeLogRecordDetails extends HistoryLogRecord {
    private Date date;

    public DateChangeLogRecordDetails(EnumSet<Flag> flags, IBFRecord.Iterator ibf) {
        super(flags);
        this.date = ibf.nextDate();
    }
}
