/*
 * Reads an alarm history record's payload from the iterator after LogRecord has moved it past the
 * header: a date-time followed by four unsigned little-endian 16-bit values.
 */
package com.dortalia.fat12.logrecord;

import com.dortalia.fat12.DateTime;
import com.dortalia.fat12.HistoryLogRecord;
import com.dortalia.fat12.IBFRecord;

import java.util.EnumSet;

import lombok.ToString;

@ToString
public class AlarmLogRecordDetails extends HistoryLogRecord {
    private DateTime alarmTime;
    private int alarmType;
    private int fileNumber;
    private int lineNumber;
    private int errorCode;

    public AlarmLogRecordDetails(EnumSet<Flag> flags, IBFRecord.Iterator ibf) {
        super(flags);
        this.alarmTime = ibf.nextDateTime();
        // Each unsigned 16-bit value ranges from 0 to 65535 and is held in an int.
        this.alarmType = ibf.nextUnsignedLEShort();
        this.fileNumber = ibf.nextUnsignedLEShort();
        this.lineNumber = ibf.nextUnsignedLEShort();
        this.errorCode = ibf.nextUnsignedLEShort();
    }
}
