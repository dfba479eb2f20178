/*
 * Reads a basal history record's payload, all little-endian: an unsigned 32-bit rate, an unsigned
 * 16-bit duration and a signed 16-bit percentage.
 */
package com.dortalia.fat12.logrecord;

import com.dortalia.fat12.HistoryLogRecord;
import com.dortalia.fat12.IBFRecord;

import java.util.EnumSet;

import lombok.ToString;

@ToString
public class BasalLogRecordDetails extends HistoryLogRecord {
    /**
     * Units of 0.01 U/h.
     */
    private long rate;
    private int durationMinutes;
    /**
     * 0 when the rate is not a temporary percentage.
     */
    private int tempPercent;

    public BasalLogRecordDetails(EnumSet<Flag> flags, IBFRecord.Iterator ibf) {
        super(flags);
        // The unsigned 32-bit value is kept in a long, so it never turns negative; for example,
        // 150 means 1.50 U/h.
        this.rate = ibf.nextUnsignedLEInt();
        this.durationMinutes = ibf.nextUnsignedLEShort();
        this.tempPercent = ibf.nextSignedLEShort();
    }
}
