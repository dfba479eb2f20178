/*
 * Backs the analytics database with Room's open-helper machinery. Opening builds a RoomOpenHelper
 * whose delegate does four jobs: it creates the analytics_event_record table and Room's
 * bookkeeping table, drops the table on request, stores the open database and starts change
 * tracking, and checks after a migration that the table has the expected columns. The DAO is
 * created lazily, once per database instance. clearAllTables empties the table inside a
 * transaction, then checkpoints and vacuums.
 */
package com.fenvevik.devicesync.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public final class AnalyticsDatabase_Impl extends AnalyticsDatabase {
  private volatile RecordDao _recordDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) gives the schema version. RoomOpenHelper compares the two strings passed after
    // the delegate with the identity stored in room_master_table to detect a schema change.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // id autoincrements. The other three columns are nullable; the generation time is stored
        // as an integer.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `analytics_event_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_generation_time` INTEGER, `label` TEXT, `event_data` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the identity string, so later opens can compare it against the current schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"192a168bc08b5c858bbf14da00d95c17\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `analytics_event_record`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is inherited from RoomDatabase and is null when no callbacks were registered.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stored before the invalidation tracker and callbacks run, so they see the open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsAnalyticsEventRecord = new HashMap<String, TableInfo.Column>(4);
        // Each Column takes a name, a type, a not-null flag and a primary-key position: id is
        // not-null and the first key column, the rest are nullable and outside the key.
        _columnsAnalyticsEventRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsAnalyticsEventRecord.put("event_generation_time", new TableInfo.Column("event_generation_time", "INTEGER", false, 0));
        _columnsAnalyticsEventRecord.put("label", new TableInfo.Column("label", "TEXT", false, 0));
        _columnsAnalyticsEventRecord.put("event_data", new TableInfo.Column("event_data", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAnalyticsEventRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAnalyticsEventRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAnalyticsEventRecord = new TableInfo("analytics_event_record", _columnsAnalyticsEventRecord, _foreignKeysAnalyticsEventRecord, _indicesAnalyticsEventRecord);
        final TableInfo _existingAnalyticsEventRecord = TableInfo.read(_db, "analytics_event_record");
        // A mismatch in columns, foreign keys or indices throws, with the expected and found
        // schemas in the message, so a bad migration fails at open.
        if (! _infoAnalyticsEventRecord.equals(_existingAnalyticsEventRecord)) {
          throw new IllegalStateException("Migration didn't properly handle analytics_event_record(com.fenvevik.devicesync.database.AnalyticsEventRecord).\n"
                  + " Expected:\n" + _infoAnalyticsEventRecord + "\n"
                  + " Found:\n" + _existingAnalyticsEventRecord);
        }
      }
    }, "192a168bc08b5c858bbf14da00d95c17", "aa413f9962309549087fa6b8afb02eb8");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // When built by RecordRepository, this factory is the SQLCipher SupportFactory passed to
    // openHelperFactory.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // analytics_event_record is the only table observed for changes.
    return new InvalidationTracker(this, "analytics_event_record");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `analytics_event_record`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends, whether or not the delete succeeded, and flushes the
      // write-ahead log. VACUUM is skipped while an outer transaction is still open, since SQLite
      // cannot vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public RecordDao recordDao() {
    // Double-checked locking on the volatile field, so concurrent callers share a single
    // RecordDaoImpl.
    if (_recordDao != null) {
      return _recordDao;
    } else {
      synchronized(this) {
        if(_recordDao == null) {
          _recordDao = new RecordDaoImpl(this);
        }
        return _recordDao;
      }
    }
  }
}
