/*
 * Reads a bolus termination history record: the remaining insulin as an unsigned little-endian
 * 32-bit amount, then the remaining minutes as an unsigned 16-bit value.
 */
package com.dortalia.fat12.logrecord;

import com.dortalia.fat12.HistoryLogRecord;
import com.dortalia.fat12.IBFRecord;

import java.util.EnumSet;

import lombok.ToString;

@ToString
public class TerminateBolusLogRecordDetails extends HistoryLogRecord {
    /**
     * Units of 0.01 U.
     */
    private long insulinLeft;
    private int timeLeftMinutes;

    public TerminateBolusLogRecordDetails(EnumSet<Flag> flags, IBFRecord.Iterator ibf) {
        super(flags);
        this.insulinLeft = ibf.nextUnsignedLEInt();
        this.timeLeftMinutes = ibf.nextUnsignedLEShort();
    }
}
