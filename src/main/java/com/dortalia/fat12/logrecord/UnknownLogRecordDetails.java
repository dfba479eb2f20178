/*
 * Record details with no decoded body: only the header flags are kept.
 */
package com.dortalia.fat12.logrecord;

import com.dortalia.fat12.HistoryLogRecord;

import java.util.EnumSet;

import lombok.ToString;

@ToString
public class UnknownLogRecordDetails extends HistoryLogRecord {

    public UnknownLogRecordDetails(EnumSet<Flag> flags) {
        super(flags);
    }
}
