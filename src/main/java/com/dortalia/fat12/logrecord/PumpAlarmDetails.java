/*
 * Reads a pump alarm log record's payload in order: a date-time; a code byte and an error byte,
 * each followed by a skipped byte; two unsigned little-endian 32-bit numbers; then two version
 * values.
 */
package com.dortalia.fat12.logrecord;

import com.dortalia.fat12.DateTime;
import com.dortalia.fat12.IBF;
import com.dortalia.fat12.HistoryLogRecord;
import com.dortalia.fat12.IBFRecord;

import java.util.EnumSet;

import lombok.ToString;

@ToString
public class PumpAlarmDetails extends HistoryLogRecord {
    private DateTime alarmTime;
    private int alarmCode;
    private int errorCode;
    /**
     * These unsigned 32-bit values need a long so they stay non-negative.
     */
    private long lotNumber;
    private long sequenceNumber;
    private IBF.Version processorVersion;
    private IBF.Version interlockVersion;

    /**
     * A record of the pump alarm log, not of the history: flags is empty.
     */
    public PumpAlarmDetails(EnumSet<Flag> flags, IBFRecord.Iterator ibf) {
        super(flags);
        this.alarmTime = ibf.nextDateTime();
        this.alarmCode = ibf.nextUnsignedByte();
        // This skip keeps the following fields aligned; dropping it would shift every later read
        // by one byte.
        ibf.skip(1);
        this.errorCode = ibf.nextUnsignedByte();
        ibf.skip(1);
        this.lotNumber = ibf.nextUnsignedLEInt();
        this.sequenceNumber = ibf.nextUnsignedLEInt();
        this.processorVersion = IBF.Version.ofBytes(ibf);
        this.interlockVersion = IBF.Version.ofBytes(ibf);
    }
}
