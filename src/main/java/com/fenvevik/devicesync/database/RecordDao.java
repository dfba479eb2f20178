package com.fenvevik.devicesync.database;

import java.util.List;

import org.threeten.bp.Instant;

abstract class RecordDao {

    abstract int count();

    abstract void deleteOldest(int noOfRecords);

    abstract void deleteBefore(Instant endOfBatch);

    abstract long[] insertAndReturnIds(List<AnalyticsEventRecord> records);

    // Drops the oldest records first so the table holds at most 500 entries
    boolean insertCapped(List<AnalyticsEventRecord> records) {
        final int MAX_ENTRIES = 500;

        int recordCount = count();
        int spaceRequired = records.size() + recordCount;
        if (spaceRequired > MAX_ENTRIES) {
            deleteOldest(spaceRequired - MAX_ENTRIES);
        }
        boolean inserted = insertAndReturnIds(records).length > 0;
        // Deleting every earlier row still leaves a batch larger than the cap over it.
        if (records.size() > MAX_ENTRIES) {
            deleteOldest(records.size() - MAX_ENTRIES);
        }
        return inserted;
    }

    abstract List<AnalyticsEventRecord> selectBefore(Instant endOfBatch);
}
