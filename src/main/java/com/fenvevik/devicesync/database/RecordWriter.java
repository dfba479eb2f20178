package com.fenvevik.devicesync.database;

import java.util.List;

/**
 * Told when a background load, save or delete of analytics records has finished.
 */
public interface RecordWriter {
    void onRecordsLoaded(List<AnalyticsEventRecord> records);

    void onRecordsSaved(List<AnalyticsEventRecord> records);

    void onRecordsDeleted();
}
