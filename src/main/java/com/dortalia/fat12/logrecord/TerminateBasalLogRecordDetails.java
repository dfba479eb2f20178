/*
 * Record details built from the header flags plus one value read from the record body, which is
 * kept as a count of minutes; Lombok generates toString over it.
 */
package com.dortalia.fat12.logrecord;

import com.dortalia.fat12.HistoryLogRecord;
import com.dortalia.fat12.IBFRecord;

import java.util.EnumSet;

import lombok.ToString;

@ToString
public class TerminateBasalLogRecordDetails extends HistoryLogRecord {
    private int timeLeftMinutes;

    public TerminateBasalLogRecordDetails(EnumSet<Flag> flags, IBFRecord.Iterator ibf) {
        super(flags);
        // The value is read here, at construction, so the iterator has already moved past it when
        // the constructor returns.
        this.timeLeftMinutes = ibf.nextUnsignedLEShort();
    }
}
