package com.fenvevik.devicesync.database;

import java.util.List;

/**
 * Write-side operations on analytics records.
 */
public interface RecordWriter {
    void writeRecords(List<AnalyticsEventRecord> records);

    void deleteRecords(List<AnalyticsEventRecord> records);

    void clearRecords();
}
