package com.dortalia.fat12.logrecord;

import com.dortalia.fat12.HistoryLogRecord;
import com.dortalia.fat12.IBFRecord;

import java.util.EnumSet;

import lombok.ToString;

@ToString
public class OcclusionLogRecordDetails extends HistoryLogRecord {

    /**
     * An occlusion was detected; no payload bytes are read.
     */
    public OcclusionLogRecordDetails(EnumSet<Flag> flags, IBFRecord.Iterator ibf) {
        // Built for history type 0x40000; only the header flags are kept.
        super(flags);
    }
}
