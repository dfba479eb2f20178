package com.dortalia.fat12.logrecord;

import com.dortalia.fat12.DateTime;
import com.dortalia.fat12.HistoryLogRecord.Flag;
import com.dortalia.fat12.IBFRecord;

import java.util.EnumSet;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * One record of the handset's logs: a 21-byte header, then details that depend on the log id
 * and, for the history log, on the record type.
 */
public class LogRecord {
    private static final int HISTORY_LOG = 0x03;
    private static final int PUMP_ALARM_LOG = 0x05;
    private static final int DELETED = 0x80000000;

    private interface Reader {
        void read(LogRecord record, EnumSet<Flag> flags, IBFRecord.Iterator ibf);
    }

    private static <T> Reader reader(BiFunction<EnumSet<Flag>, IBFRecord.Iterator, T> details,
                                     BiConsumer<LogRecordVisitor, T> visit) {
        return (record, flags, ibf) -> record.setDetails(details.apply(flags, ibf), visit);
    }

    private static final Map<Integer, Reader> HISTORY_TYPES = Map.ofEntries(
            Map.entry(0x0000, reader(EndMarkerLogRecordDetails::new, LogRecordVisitor::visit)),
            Map.entry(0x0001, reader(DeactivateLogRecordDetails::new, LogRecordVisitor::visit)),
            Map.entry(0x0002, reader(TimeChangeLogRecordDetails::new, LogRecordVisitor::visit)),
            Map.entry(0x0004, reader(BolusLogRecordDetails::new, LogRecordVisitor::visit)),
            Map.entry(0x0008, reader(BasalLogRecordDetails::new, LogRecordVisitor::visit)),
            Map.entry(0x0010, reader(SuspendLogRecordDetails::new, LogRecordVisitor::visit)),
            Map.entry(0x0020, reader(DateChangeLogRecordDetails::new, LogRecordVisitor::visit)),
            Map.entry(0x0040, reader(SuggestedCalcLogRecordDetails::new, LogRecordVisitor::visit)),
            Map.entry(0x0080, reader(RemoteHazardAlarmLogRecordDetails::new, LogRecordVisitor::visit)),
            Map.entry(0x0400, reader(AlarmLogRecordDetails::new, LogRecordVisitor::visit)),
            Map.entry(0x0800, reader(BloodGlucoseLogRecordDetails::new, LogRecordVisitor::visit)),
            Map.entry(0x1000, reader(CarbLogRecordDetails::new, LogRecordVisitor::visit)),
            Map.entry(0x2000, reader(TerminateBolusLogRecordDetails::new, LogRecordVisitor::visit)),
            Map.entry(0x4000, reader(TerminateBasalLogRecordDetails::new, LogRecordVisitor::visit)),
            Map.entry(0x8000, reader(ActivateLogRecordDetails::new, LogRecordVisitor::visit)),
            Map.entry(0x10000, reader(ResumeLogRecordDetails::new, LogRecordVisitor::visit)),
            Map.entry(0x20000, reader(DownloadLogRecordDetails::new, LogRecordVisitor::visit)),
            Map.entry(0x40000, reader(OcclusionLogRecordDetails::new, LogRecordVisitor::visit)));

    private final int logIndex;
    private final DateTime timestamp;
    private Consumer<LogRecordVisitor> visit;

    /**
     * Header: log id, big-endian log index, record size and error code, the date and time, then
     * the little-endian seconds since power-up. A history record goes on with its little-endian
     * type and flags and two pad bytes. Record size, error code and seconds are not kept.
     */
    public LogRecord(IBFRecord ibfRecord) {
        IBFRecord.Iterator ibf = ibfRecord.iterator();
        int logId = ibf.nextUnsignedByte();
        logIndex = ibf.nextSignedBEInt();
        ibf.skip(4);
        timestamp = ibf.nextDateTime();
        ibf.skip(4);
        EnumSet<Flag> none = EnumSet.noneOf(Flag.class);
        if (logId == PUMP_ALARM_LOG) {
            setDetails(new PumpAlarmDetails(none, ibf), LogRecordVisitor::visit);
        } else if (logId != HISTORY_LOG) {
            setDetails(new IgnoreLogRecordDetails(none, ibf), LogRecordVisitor::visit);
        } else {
            int type = ibf.nextSignedLEInt();
            EnumSet<Flag> flags = Flag.of(ibf.nextUnsignedLEShort());
            ibf.skip(2);
            if ((type & DELETED) != 0) {
                setDetails(new DeletedLogRecordDetails(flags, ibf), LogRecordVisitor::visit);
            } else if (HISTORY_TYPES.containsKey(type)) {
                HISTORY_TYPES.get(type).read(this, flags, ibf);
            } else {
                setDetails(new UnknownLogRecordDetails(flags), LogRecordVisitor::visit);
            }
        }
    }

    private <T> void setDetails(T details, BiConsumer<LogRecordVisitor, T> visit) {
        this.visit = visitor -> visit.accept(visitor, details);
    }

    public void accept(LogRecordVisitor visitor) {
        visit.accept(visitor);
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
