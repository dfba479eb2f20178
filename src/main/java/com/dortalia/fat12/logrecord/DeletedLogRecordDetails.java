package com.dortalia.fat12.logrecord;

import com.dortalia.fat12.HistoryLogRecord;
import com.dortalia.fat12.IBFRecord;

import java.util.EnumSet;

import lombok.ToString;

@ToString
public class DeletedLogRecordDetails extends HistoryLogRecord {

    /**
     * A record whose type has bit 0x80000000 set; its payload is not read.
     */
    public DeletedLogRecordDetails(EnumSet<Flag> flags, IBFRecord.Iterator ibf) {
        // LogRecord checks for this before its type switch, so a deleted record of any type ends
        // up here.
        super(flags);
    }
}
