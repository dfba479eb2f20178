package com.dortalia.fat12.logrecord;

import com.dortalia.fat12.HistoryLogRecord;
import com.dortalia.fat12.IBFRecord;

import java.util.EnumSet;

import lombok.ToString;

@ToString
public class IgnoreLogRecordDetails extends HistoryLogRecord {

    /**
     * A record of a log other than history or pump alarm; its payload is not read.
     */
    public IgnoreLogRecordDetails(EnumSet<Flag> flags, IBFRecord.Iterator ibf) {
        // Flags are always empty here, since LogRecord reads a flags field only for history
        // records.
        super(flags);
    }
}
