/*
 * Reads a blood glucose history record's payload in order: an error code, the glucose value
 * wrapped in BloodGlucoseUnits, two 24-byte user tags, then a flag byte decoded into the Reading
 * set.
 */
package com.dortalia.fat12.logrecord;

import com.dortalia.fat12.BloodGlucoseUnits;
import com.dortalia.fat12.HistoryLogRecord;
import com.dortalia.fat12.IBFRecord;

import java.util.EnumSet;

import lombok.ToString;

@ToString
public class BloodGlucoseLogRecordDetails extends HistoryLogRecord {
    /**
     * The constant order matters because ordinal n is tested against bit 1 << n, so reordering or
     * inserting constants changes the decoding.
     */
    public enum Reading {
        MANUAL, TEMPERATURE, BELOW_TARGET, ABOVE_TARGET, RANGE_LOW, RANGE_HIGH, OTHER_ERROR
    }

    private long errorCode;
    private BloodGlucoseUnits bloodGlucose;
    private String userTag1;
    private String userTag2;
    private EnumSet<Reading> reading = EnumSet.noneOf(Reading.class);

    /**
     * The reading's flag byte holds the Reading values in order from bit 0x01 up.
     */
    public BloodGlucoseLogRecordDetails(EnumSet<Flag> flags, IBFRecord.Iterator ibf) {
        super(flags);
        this.errorCode = ibf.nextUnsignedLEInt();
        this.bloodGlucose = new BloodGlucoseUnits(ibf.nextUnsignedLEShort());
        this.userTag1 = ibf.nextString(24);
        this.userTag2 = ibf.nextString(24);
        int bits = ibf.nextUnsignedByte();
        for (Reading r : Reading.values()) {
            // For example, bits 0x05 set bit 0 and bit 2, giving MANUAL and BELOW_TARGET. Bit 0x80
            // has no constant and is ignored.
            if ((bits & 1 << r.ordinal()) != 0) reading.add(r);
        }
    }
}
