/*
 * Receives LogRecord's double dispatch: an implementation handles each details type in its own
 * overload, and accept picks the overload by testing the runtime type. Because accept tests
 * RemoteHazardAlarmLogRecordDetails before AlarmLogRecordDetails, remote hazard records reach
 * their own overload and not the alarm one.
 */
package com.dortalia.fat12.logrecord;

/**
 * One visit per details type; LogRecord.accept calls the one for its record's details.
 */
public interface LogRecordVisitor {
    void visit(PumpAlarmDetails details);

    void visit(UnknownLogRecordDetails details);

    void visit(OcclusionLogRecordDetails details);

    void visit(DownloadLogRecordDetails details);

    void visit(ResumeLogRecordDetails details);

    void visit(TerminateBasalLogRecordDetails details);

    void visit(TerminateBolusLogRecordDetails details);

    void visit(CarbLogRecordDetails details);

    void visit(BloodGlucoseLogRecordDetails details);

    void visit(AlarmLogRecordDetails details);

    /**
     * Remote hazard alarms arrive here rather than at the alarm overload, so code that treats all
     * alarms alike must handle both overloads.
     */
    void visit(RemoteHazardAlarmLogRecordDetails details);

    void visit(SuggestedCalcLogRecordDetails details);

    void visit(DateChangeLogRecordDetails details);

    void visit(SuspendLogRecordDetails details);

    void visit(BasalLogRecordDetails details);

    void visit(BolusLogRecordDetails details);

    void visit(TimeChangeLogRecordDetails details);

    void visit(DeactivateLogRecordDetails details);

    void visit(EndMarkerLogRecordDetails details);

    void visit(ActivateLogRecordDetails details);

    void visit(DeletedLogRecordDetails details);

    /**
     * Gets records from logs other than history and pump alarm, with an empty flag set and no
     * payload read.
     */
    void visit(IgnoreLogRecordDetails details);
}
