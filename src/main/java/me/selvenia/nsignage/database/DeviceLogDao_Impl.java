/*
 * Stores device event logs in SQLite through Room and hands them back for upload and pruning. Each
 * suspend method wraps its SQL in a Callable that CoroutinesRoom.execute runs on Room's executors,
 * resuming the Continuation with the result. Writes pass true as a write, and reads pass false
 * plus a cancellation signal. The list reads share queryLogs and readLogs, which own the release
 * of each query. getAllLogs instead keeps its query alive for a Flow that re-runs whenever
 * device_raw_logs changes. The insertion adapter and two shared statements are built once in the
 * constructor and reused by every call.
 */
package me.selvenia.nsignage.database;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import me.selvenia.nsignage.model.data.room.DeviceRawLog;

/**
 * Room implementation of DeviceLogDao over the device_raw_logs table, in the form of
 * PlaybackRawLogDao_Impl: every write runs in its own transaction and every read maps whole rows
 * back into DeviceRawLog.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceLogDao_Impl implements DeviceLogDao {
  // The database each Callable runs against; each write begins, marks and ends its transaction on
  // it.
  private final RoomDatabase db;

  // Built once; its INSERT OR REPLACE means a log whose id already exists overwrites that row
  // instead of failing on the key.
  private final EntityInsertionAdapter<DeviceRawLog> insertionAdapterOfDeviceRawLog;

  // SharedSQLiteStatement keeps one compiled DELETE that acquire hands out and release takes back,
  // so repeated pruning does not recompile the SQL; the clear-all field below works the same way.
  private final SharedSQLiteStatement preparedStmtOfDeleteExpiredLogs;

  private final SharedSQLiteStatement preparedStmtOfClearAllLogs;

  public DeviceLogDao_Impl(final RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfDeviceRawLog = new EntityInsertionAdapter<DeviceRawLog>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so a log not yet given an id is written without
        // a key and the database can assign one; any other id is written as given and, through OR
        // REPLACE, replaces the row holding it.
        return "INSERT OR REPLACE INTO `device_raw_logs` (`device_raw_log_id`,`serial_no`,`event_id`,`event_type`,`event_category`,`event_timestamp`,`event_description`,`severity_level`,`created_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final DeviceRawLog value) {
        // Placeholders are bound in column order; an id of 0 bound here is what nullif maps to
        // NULL.
        stmt.bindLong(1, value.getDevice_raw_log_id());
        stmt.bindString(2, value.getSerial_no());
        stmt.bindString(3, value.getEvent_id());
        stmt.bindString(4, value.getEvent_type());
        stmt.bindString(5, value.getEvent_category());
        stmt.bindLong(6, value.getEvent_timestamp());
        stmt.bindString(7, value.getEvent_description());
        stmt.bindString(8, value.getSeverity_level());
        stmt.bindLong(9, value.getCreated_at());
      }
    };
    this.preparedStmtOfDeleteExpiredLogs = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM device_raw_logs WHERE event_timestamp < ?";
        return _query;
      }
    };
    this.preparedStmtOfClearAllLogs = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM device_raw_logs";
        return _query;
      }
    };
  }

  @Override
  public Object insertLog(final DeviceRawLog log, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        db.beginTransaction();
        try {
          // insertAndReturnId gives the rowid of the written row, which for a new log is the key
          // the database chose.
          final Long _result = insertionAdapterOfDeviceRawLog.insertAndReturnId(log);
          db.setTransactionSuccessful();
          return _result;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertLogs(final List<DeviceRawLog> logs,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // The whole list is written in one transaction, so an exception part way rolls back the
          // logs already inserted.
          insertionAdapterOfDeviceRawLog.insert(logs);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<DeviceRawLog>> getAllLogs() {
    final String _sql = "SELECT * FROM device_raw_logs ORDER BY event_timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table array tells Room which table's changes trigger a re-query, so collectors get a
    // fresh full list after each insert or delete on device_raw_logs.
    return CoroutinesRoom.createFlow(db, false, new String[] {"device_raw_logs"}, new Callable<List<DeviceRawLog>>() {
      @Override
      public List<DeviceRawLog> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          return readLogs(_cursor);
        } finally {
          _cursor.close();
        }
      }

      // The query is re-run for every emission, so it cannot be released after one read as
      // queryLogs does; it goes back to Room only when this Callable is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getAllLogsForUpload(final Continuation<? super List<DeviceRawLog>> $completion) {
    final String _sql = "SELECT * FROM device_raw_logs ORDER BY event_timestamp ASC";
    return queryLogs(RoomSQLiteQuery.acquire(_sql, 0), $completion);
  }

  @Override
  public Object getLogsBatch(final int limit, final int offset,
      final Continuation<? super List<DeviceRawLog>> $completion) {
    // Offset paging in timestamp order: limit 50 with offset 100 returns the 101st through 150th
    // oldest logs, or fewer near the end.
    final String _sql = "SELECT * FROM device_raw_logs ORDER BY event_timestamp ASC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, limit);
    _statement.bindLong(2, offset);
    return queryLogs(_statement, $completion);
  }

  @Override
  public Object getOldestLogs(final int count,
      final Continuation<? super List<DeviceRawLog>> $completion) {
    // Count 20 returns the 20 oldest logs, or all of them when fewer are stored.
    final String _sql = "SELECT * FROM device_raw_logs ORDER BY event_timestamp ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, count);
    return queryLogs(_statement, $completion);
  }

  @Override
  public Object deleteExpiredLogs(final long cutoffTime,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // Taken from the shared pool before the transaction and released in the outer finally, so
        // it goes back even when the delete throws.
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteExpiredLogs.acquire();
        // The comparison is strict: with a cutoff of 1000 a log stamped 999 is deleted and one
        // stamped 1000 is kept; the Integer returned is the number of rows removed.
        _stmt.bindLong(1, cutoffTime);
        try {
          db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return _result;
          } finally {
            db.endTransaction();
          }
        } finally {
          preparedStmtOfDeleteExpiredLogs.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object clearAllLogs(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfClearAllLogs.acquire();
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          preparedStmtOfClearAllLogs.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteLogsByIds(final List<Integer> ids,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // One ? per id, so the SQL depends on the list size and is compiled for each call rather
        // than shared; three ids give IN (?,?,?).
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM device_raw_logs WHERE device_raw_log_id IN (");
        StringUtil.appendPlaceholders(_stringBuilder, ids.size());
        _stringBuilder.append(")");
        final SupportSQLiteStatement _stmt = db.compileStatement(_stringBuilder.toString());
        int _argIndex = 1;
        // A null id is bound as NULL, which no row's id equals under SQL comparison, so it deletes
        // nothing; the rest are bound as longs in list order.
        for (Integer _item : ids) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex ++;
        }
        db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getLogCount(final Continuation<? super Integer> $completion) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM device_raw_logs", 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // COUNT(*) yields one row; the 0 fallback covers a cursor with no row.
          return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // The list queries differ only in their SQL and bound arguments, so they share the read below.
  private Object queryLogs(final RoomSQLiteQuery _statement,
      final Continuation<? super List<DeviceRawLog>> $completion) {
    // Each statement passed in is released in the finally below after one read, so callers hand
    // over a freshly acquired query and do not use it afterwards.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<DeviceRawLog>>() {
      @Override
      public List<DeviceRawLog> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          return readLogs(_cursor);
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Column positions are looked up by name once, before the loop, and getColumnIndexOrThrow fails
  // at once if a column is absent; the list is sized to the cursor's row count.
  private static List<DeviceRawLog> readLogs(final Cursor _cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_raw_log_id");
    final int _cursorIndexOfSerialNo = CursorUtil.getColumnIndexOrThrow(_cursor, "serial_no");
    final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
    final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "event_type");
    final int _cursorIndexOfEventCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "event_category");
    final int _cursorIndexOfEventTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "event_timestamp");
    final int _cursorIndexOfEventDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "event_description");
    final int _cursorIndexOfSeverityLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "severity_level");
    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
    final List<DeviceRawLog> _result = new ArrayList<DeviceRawLog>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      // Arguments follow the DeviceRawLog constructor order; the id is read with getInt, so the
      // model carries it as an int.
      _result.add(new DeviceRawLog(_cursor.getInt(_cursorIndexOfId), _cursor.getString(_cursorIndexOfSerialNo),
          _cursor.getString(_cursorIndexOfEventId), _cursor.getString(_cursorIndexOfEventType),
          _cursor.getString(_cursorIndexOfEventCategory), _cursor.getLong(_cursorIndexOfEventTimestamp),
          _cursor.getString(_cursorIndexOfEventDescription), _cursor.getString(_cursorIndexOfSeverityLevel),
          _cursor.getLong(_cursorIndexOfCreatedAt)));
    }
    return _result;
  }

  // No column needs a type converter, since each is read and written as text or a number.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
