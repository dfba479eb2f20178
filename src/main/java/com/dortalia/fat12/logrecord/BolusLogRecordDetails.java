/*
 * Reads a bolus history record's payload, all little-endian: an unsigned 32-bit volume, an
 * unsigned 16-bit extended duration, a signed 16-bit calculation record offset and an unsigned
 * 16-bit immediate duration.
 */
package com.dortalia.fat12.logrecord;

import com.dortalia.fat12.HistoryLogRecord;
import com.dortalia.fat12.IBFRecord;

import java.util.EnumSet;

import lombok.ToString;

@ToString
public class BolusLogRecordDetails extends HistoryLogRecord {
    /**
     * Units of 0.01 U.
     */
    private long volume;
    /**
     * 0xFFFF when the bolus was interrupted before its extended part.
     */
    private int extendedDurationMinutes;
    private int calculationRecordOffset;
    private int immediateDurationSeconds;

    public BolusLogRecordDetails(EnumSet<Flag> flags, IBFRecord.Iterator ibf) {
        super(flags);
        this.volume = ibf.nextUnsignedLEInt();
        this.extendedDurationMinutes = ibf.nextUnsignedLEShort();
        // This read is signed, so the offset can be negative; for example, bytes FF FF become -1.
        this.calculationRecordOffset = ibf.nextSignedLEShort();
        this.immediateDurationSeconds = ibf.nextUnsignedLEShort();
    }
}
