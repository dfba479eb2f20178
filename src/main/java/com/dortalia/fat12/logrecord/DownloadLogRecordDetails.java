package com.dortalia.fat12.logrecord;

import com.dortalia.fat12.HistoryLogRecord;
import com.dortalia.fat12.IBFRecord;

import java.util.EnumSet;

import lombok.ToString;

@ToString
public class DownloadLogRecordDetails extends HistoryLogRecord {

    /**
     * The history was downloaded; no payload bytes are read.
     */
    public DownloadLogRecordDetails(EnumSet<Flag> flags, IBFRecord.Iterator ibf) {
        // Built for history type 0x20000; only the header flags are kept.
        super(flags);
    }
}
