/*
 * Parses one log record from an IBFRecord and wraps its payload in a details object chosen by the
 * log id and, for history records, by the record type. accept then hands that object to the
 * matching LogRecordVisitor overload. Every read goes through one iterator in a fixed order. Each
 * details constructor therefore starts right where the header ends and must consume its payload in
 * layout order. The constructor is the only place details is assigned.
 */
package com.dortalia.fat12.logrecord;

import com.dortalia.fat12.DateTime;
import com.dortalia.fat12.HistoryLogRecord;
import com.dortalia.fat12.HistoryLogRecord.Flag;
import com.dortalia.fat12.IBFRecord;

import java.util.EnumSet;

/**
 * One record of the handset's logs: a 21-byte header, then details that depend on the log id
 * and, for the history log, on the record type.
 */
public class LogRecord {
    /**
     * These are the two log ids that are parsed further; any other id gets IgnoreLogRecordDetails.
     */
    private static final int HISTORY_LOG = 0x03;
    private static final int PUMP_ALARM_LOG = 0x05;
    /**
     * As an int this is Integer.MIN_VALUE, the sign bit, so the type is tested with a mask rather
     * than compared.
     */
    private static final int DELETED = 0x80000000;

    private final int logIndex;
    private final DateTime timestamp;
    private HistoryLogRecord details;

    /**
     * Header: log id, big-endian log index, record size and error code, the date and time, then
     * the little-endian seconds since power-up. A history record goes on with its little-endian
     * type and flags and two pad bytes. Record size, error code and seconds are not kept.
     */
    public LogRecord(IBFRecord ibfRecord) {
        IBFRecord.Iterator ibf = ibfRecord.iterator();
        int logId = ibf.nextUnsignedByte();
        // This field is big-endian, unlike the later little-endian fields. It is read signed so
        // that the value -1, used by timestamp(), comes through as -1.
        logIndex = ibf.nextSignedBEInt();
        // These four bytes of record size and error code must be skipped; otherwise the date-time
        // would be read from the wrong offset.
        ibf.skip(4);
        timestamp = ibf.nextDateTime();
        // Skips the four bytes of seconds since power-up, so the next read is the payload or the
        // history type.
        ibf.skip(4);
        // Records outside the history log have no flags field, so they get an empty set.
        EnumSet<Flag> none = EnumSet.noneOf(Flag.class);
        if (logId == PUMP_ALARM_LOG) {
            details = new PumpAlarmDetails(none, ibf);
        } else if (logId != HISTORY_LOG) {
            // Any log id other than 3 or 5 lands here, and its payload is left unread.
            details = new IgnoreLogRecordDetails(none, ibf);
        } else {
            // The type is read signed so the deleted bit falls in the sign. For example,
            // 0x80000004 is treated as a deleted record, not as a bolus.
            int type = ibf.nextSignedLEInt();
            EnumSet<Flag> flags = Flag.of(ibf.nextUnsignedLEShort());
            // Skips the two pad bytes after the flags so that each details constructor starts at
            // its payload.
            ibf.skip(2);
            // This test runs before the switch, so a deleted record never reaches a type case,
            // whatever its low bits are.
            if ((type & DELETED) != 0) {
                details = new DeletedLogRecordDetails(flags, ibf);
            } else {
                // Each case is a single bit. A type with two bits set, such as 0x0006, matches no
                // case and falls to default.
                switch (type) {
                    case 0x0000:
                        details = new EndMarkerLogRecordDetails(flags, ibf);
                        break;
                    case 0x0001:
                        details = new DeactivateLogRecordDetails(flags, ibf);
                        break;
                    case 0x0002:
                        details = new TimeChangeLogRecordDetails(flags, ibf);
                        break;
                    case 0x0004:
                        details = new BolusLogRecordDetails(flags, ibf);
                        break;
                    case 0x0008:
                        details = new BasalLogRecordDetails(flags, ibf);
                        break;
                    case 0x0010:
                        details = new SuspendLogRecordDetails(flags, ibf);
                        break;
                    case 0x0020:
                        details = new DateChangeLogRecordDetails(flags, ibf);
                        break;
                    case 0x0040:
                        details = new SuggestedCalcLogRecordDetails(flags, ibf);
                        break;
                    case 0x0080:
                        details = new RemoteHazardAlarmLogRecordDetails(flags, ibf);
                        break;
                    case 0x0400:
                        details = new AlarmLogRecordDetails(flags, ibf);
                        break;
                    case 0x0800:
                        details = new BloodGlucoseLogRecordDetails(flags, ibf);
                        break;
                    case 0x1000:
                        details = new CarbLogRecordDetails(flags, ibf);
                        break;
                    case 0x2000:
                        details = new TerminateBolusLogRecordDetails(flags, ibf);
                        break;
                    case 0x4000:
                        details = new TerminateBasalLogRecordDetails(flags, ibf);
                        break;
                    case 0x8000:
                        details = new ActivateLogRecordDetails(flags, ibf);
                        break;
                    case 0x10000:
                        details = new ResumeLogRecordDetails(flags, ibf);
                        break;
                    case 0x20000:
                        details = new DownloadLogRecordDetails(flags, ibf);
                        break;
                    case 0x40000:
                        details = new OcclusionLogRecordDetails(flags, ibf);
                        break;
                    default:
                        // Unknown types are not given the iterator, so their payload is never
                        // read.
                        details = new UnknownLogRecordDetails(flags);
                }
            }
        }
    }

    /**
     * Calls the visit for the details' type. RemoteHazardAlarmLogRecordDetails extends
     * AlarmLogRecordDetails, so it is tested first.
     */
    public void accept(LogRecordVisitor visitor) {
        if (details instanceof EndMarkerLogRecordDetails) {
            visitor.visit((EndMarkerLogRecordDetails) details);
        } else if (details instanceof DeactivateLogRecordDetails) {
            visitor.visit((DeactivateLogRecordDetails) details);
        } else if (details instanceof TimeChangeLogRecordDetails) {
            visitor.visit((TimeChangeLogRecordDetails) details);
        } else if (details instanceof BolusLogRecordDetails) {
            visitor.visit((BolusLogRecordDetails) details);
        } else if (details instanceof BasalLogRecordDetails) {
            visitor.visit((BasalLogRecordDetails) details);
        } else if (details instanceof SuspendLogRecordDetails) {
            visitor.visit((SuspendLogRecordDetails) details);
        } else if (details instanceof DateChangeLogRecordDetails) {
            visitor.visit((DateChangeLogRecordDetails) details);
        } else if (details instanceof SuggestedCalcLogRecordDetails) {
            visitor.visit((SuggestedCalcLogRecordDetails) details);
        } else if (details instanceof RemoteHazardAlarmLogRecordDetails) {
            visitor.visit((RemoteHazardAlarmLogRecordDetails) details);
        } else if (details instanceof AlarmLogRecordDetails) {
            visitor.visit((AlarmLogRecordDetails) details);
        } else if (details instanceof BloodGlucoseLogRecordDetails) {
            visitor.visit((BloodGlucoseLogRecordDetails) details);
        } else if (details instanceof CarbLogRecordDetails) {
            visitor.visit((CarbLogRecordDetails) details);
        } else if (details instanceof TerminateBolusLogRecordDetails) {
            visitor.visit((TerminateBolusLogRecordDetails) details);
        } else if (details instanceof TerminateBasalLogRecordDetails) {
            visitor.visit((TerminateBasalLogRecordDetails) details);
        } else if (details instanceof ActivateLogRecordDetails) {
            visitor.visit((ActivateLogRecordDetails) details);
        } else if (details instanceof ResumeLogRecordDetails) {
            visitor.visit((ResumeLogRecordDetails) details);
        } else if (details instanceof DownloadLogRecordDetails) {
            visitor.visit((DownloadLogRecordDetails) details);
        } else if (details instanceof OcclusionLogRecordDetails) {
            visitor.visit((OcclusionLogRecordDetails) details);
        } else if (details instanceof UnknownLogRecordDetails) {
            visitor.visit((UnknownLogRecordDetails) details);
        } else if (details instanceof DeletedLogRecordDetails) {
            visitor.visit((DeletedLogRecordDetails) details);
        } else if (details instanceof PumpAlarmDetails) {
            visitor.visit((PumpAlarmDetails) details);
        } else {
            // Only IgnoreLogRecordDetails reaches this branch, since every other type the
            // constructor can produce is tested above.
            visitor.visit((IgnoreLogRecordDetails) details);
        }
    }

    public int getLogIndex() {
        return logIndex;
    }

    /**
     * Null when the log index is -1: the handset had no valid time for the record.
     */
    public DateTime timestamp() {
        return logIndex == -1 ? null : timestamp;
    }
}
