/*
 * Parses a remote hazard alarm record with the alarm layout. Only the record type tells it apart,
 * and LogRecord.accept tests for it before AlarmLogRecordDetails.
 */
package com.dortalia.fat12.logrecord;

import com.dortalia.fat12.IBFRecord;

import java.util.EnumSet;

import lombok.ToString;

@ToString(callSuper = true)
public class RemoteHazardAlarmLogRecordDetails extends AlarmLogRecordDetails {

    /**
     * Laid out like an alarm record.
     */
    public RemoteHazardAlarmLogRecordDetails(EnumSet<Flag> flags, IBFRecord.Iterator ibf) {
        super(flags, ibf);
    }
}
