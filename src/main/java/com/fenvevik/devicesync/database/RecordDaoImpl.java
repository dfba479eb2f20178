/*
 * Carries out the record DAO with Room statements against analytics_event_record. Inserts go
 * through an adapter that binds each record's fields, turning the Instant into milliseconds and
 * writing nulls where values are missing. The two deletes reuse shared prepared statements, while
 * count and selectBefore run one-off queries and close their cursors. Every write, and the capped
 * insert inherited from RecordDao, runs in a transaction. Android SQLite nests these, so the work
 * commits only when the outermost transaction ends successfully.
 */
package com.fenvevik.devicesync.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.Instant;

public final class RecordDaoImpl extends RecordDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfAnalyticsEventRecord;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBefore;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOldest;

  public RecordDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAnalyticsEventRecord = new EntityInsertionAdapter<AnalyticsEventRecord>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE overwrites any row with the same id. nullif(?, 0) turns id 0 into
        // NULL, so SQLite assigns a fresh key.
        return "INSERT OR REPLACE INTO `analytics_event_record`(`id`,`event_generation_time`,`label`,`event_data`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AnalyticsEventRecord value) {
        stmt.bindLong(1, value.getId());
        final Long _tmp;
        // A null millisecond value is bound as SQL NULL.
        _tmp = InstantMillisConverter.toMillis(value.getGenerationTime());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        if (value.getLabel() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLabel());
        }
        if (value.getData() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getData());
        }
      }
    };
    this.__preparedStmtOfDeleteBefore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The cutoff is inclusive. Rows with a NULL time never match, because comparing NULL with
        // <= is never true.
        final String _query = "DELETE FROM analytics_event_record WHERE event_generation_time <= ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOldest = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes up to the given number of rows with the earliest times; SQLite sorts NULL times
        // first in ascending order. For example, LIMIT 3 over 5 rows removes the 3 oldest. LIMIT 0
        // removes none, and a negative LIMIT means no limit in SQLite.
        final String _query = "Delete from analytics_event_record WHERE id IN (SELECT id FROM analytics_event_record ORDER BY event_generation_time ASC LIMIT ?)";
        return _query;
      }
    };
  }

  @Override
  int count() {
    final String _sql = "SELECT COUNT(*) FROM analytics_event_record";
    // The statement has zero bind arguments and goes back to Room's pool in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // An empty cursor yields 0.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  void deleteOldest(int noOfRecords) {
    // The shared statement is released in the finally block, so later calls can reuse it even
    // after a failure.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldest.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, noOfRecords);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOldest.release(_stmt);
    }
  }

  @Override
  void deleteBefore(Instant endOfBatch) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBefore.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      final Long _tmp;
      // A null Instant binds NULL, and since <= NULL matches no rows, nothing is deleted.
      _tmp = InstantMillisConverter.toMillis(endOfBatch);
      if (_tmp == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _tmp);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBefore.release(_stmt);
    }
  }

  @Override
  boolean insertCapped(List<AnalyticsEventRecord> records) {
    // Wraps RecordDao.insertCapped, whose count, deletes and insert open nested transactions
    // inside this one. If any step throws, setTransactionSuccessful is skipped and everything
    // rolls back.
    __db.beginTransaction();
    try {
      // With 480 stored and 30 new, the total of 510 is over 500, so the 10 oldest are deleted
      // before inserting. A 600-record batch into 100 stored rows deletes 200 (only 100 exist),
      // inserts 600, then trims the 100 oldest, leaving 500.
      final boolean _result = super.insertCapped(records);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  List<AnalyticsEventRecord> selectBefore(Instant endOfBatch) {
    // Uses the same inclusive cutoff as deleteBefore. Selecting and then deleting with one Instant
    // covers the same rows only if none are added in between, since the two calls share no
    // transaction.
    final String _sql = "SELECT * FROM analytics_event_record WHERE event_generation_time <= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final Long _tmp;
    _tmp = InstantMillisConverter.toMillis(endOfBatch);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfGenerationTime = _cursor.getColumnIndexOrThrow("event_generation_time");
      final int _cursorIndexOfLabel = _cursor.getColumnIndexOrThrow("label");
      final int _cursorIndexOfData = _cursor.getColumnIndexOrThrow("event_data");
      // Pre-sized to the cursor's row count.
      final List<AnalyticsEventRecord> _result = new ArrayList<AnalyticsEventRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AnalyticsEventRecord _item;
        _item = new AnalyticsEventRecord();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final Long _tmp_1;
        // A NULL column becomes a null Long before conversion to an Instant.
        if (_cursor.isNull(_cursorIndexOfGenerationTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfGenerationTime);
        }
        _item.setGenerationTime(InstantMillisConverter.toInstant(_tmp_1));
        final String _tmpLabel;
        _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        _item.setLabel(_tmpLabel);
        final String _tmpData;
        _tmpData = _cursor.getString(_cursorIndexOfData);
        _item.setData(_tmpData);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  long[] insertAndReturnIds(List<AnalyticsEventRecord> records) {
    __db.beginTransaction();
    try {
      // Returns one row id per record, in order. An empty list gives an empty array, which makes
      // insertCapped return false.
      final long[] _result = __insertionAdapterOfAnalyticsEventRecord.insertAndReturnIdsArray(records);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }
}
