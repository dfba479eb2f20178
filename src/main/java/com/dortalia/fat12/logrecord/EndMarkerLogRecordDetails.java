package com.dortalia.fat12.logrecord;

import com.dortalia.fat12.HistoryLogRecord;
import com.dortalia.fat12.IBFRecord;

import java.util.EnumSet;

import lombok.ToString;

@ToString
public class EndMarkerLogRecordDetails extends HistoryLogRecord {

    /**
     * Marks the end of the history; no payload bytes are read.
     */
    public EndMarkerLogRecordDetails(EnumSet<Flag> flags, IBFRecord.Iterator ibf) {
        // Built for history type 0x0000; the iterator is left untouched.
        super(flags);
    }
}
