package com.dortalia.fat12.logrecord;

import com.dortalia.fat12.HistoryLogRecord;
import com.dortalia.fat12.IBFRecord;

import java.util.EnumSet;

import lombok.ToString;

@ToString
public class DeactivateLogRecordDetails extends HistoryLogRecord {

    /**
     * A pod was deactivated; no payload bytes are read.
     */
    public DeactivateLogRecordDetails(EnumSet<Flag> flags, IBFRecord.Iterator ibf) {
        // Built for history type 0x0001; only the header flags are kept.
        super(flags);
    }
}
