package com.dortalia.fat12.logrecord;

import com.dortalia.fat12.HistoryLogRecord;
import com.dortalia.fat12.IBFRecord;

import java.util.EnumSet;

import lombok.ToString;

@ToString
public class SuspendLogRecordDetails extends HistoryLogRecord {

    /**
     * Delivery was suspended; no payload bytes are read.
     */
    public SuspendLogRecordDetails(EnumSet<Flag> flags, IBFRecord.Iterator ibf) {
        // Built for history type 0x0010; only the header flags are kept.
        super(flags);
    }
}
