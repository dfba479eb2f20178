/*
 * Reads a carbohydrate history record's payload: a little-endian 16-bit amount, then one byte read
 * as a preset flag and one byte for the preset type.
 */
package com.dortalia.fat12.logrecord;

import com.dortalia.fat12.HistoryLogRecord;
import com.dortalia.fat12.IBFRecord;

import java.util.EnumSet;

import lombok.ToString;

@ToString
public class CarbLogRecordDetails extends HistoryLogRecord {
    private int carbs;
    private boolean wasPreset;
    private int presetType;

    public CarbLogRecordDetails(EnumSet<Flag> flags, IBFRecord.Iterator ibf) {
        super(flags);
        this.carbs = ibf.nextUnsignedLEShort();
        // Any nonzero byte counts as true.
        this.wasPreset = ibf.nextUnsignedByte() != 0;
        this.presetType = ibf.nextUnsignedByte();
    }
}
