package com.dortalia.fat12.logrecord;

import com.dortalia.fat12.HistoryLogRecord;
import com.dortalia.fat12.IBFRecord;

import java.util.EnumSet;

import lombok.ToString;

@ToString
public class ResumeLogRecordDetails extends HistoryLogRecord {

    /**
     * Delivery was resumed; no payload bytes are read.
     */
    public ResumeLogRecordDetails(EnumSet<Flag> flags, IBFRecord.Iterator ibf) {
        // Built for history type 0x10000; only the header flags are kept.
        super(flags);
    }
}
