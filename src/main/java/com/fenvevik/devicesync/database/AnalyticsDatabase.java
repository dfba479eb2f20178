/*
 * A Room database for analytics event records, reached through a single abstract DAO accessor.
 */
package com.fenvevik.devicesync.database;

import androidx.room.RoomDatabase;

public abstract class AnalyticsDatabase extends RoomDatabase {
    public abstract RecordDao recordDao();
}
