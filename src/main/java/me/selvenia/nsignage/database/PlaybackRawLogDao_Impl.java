/*
 * Stores playback log rows in the SQLite table playback_raw_logs through Room and reads them back
 * as PlaybackRawLog objects. The constructor builds one insertion adapter and five reusable update
 * or delete statements, all tied to the same RoomDatabase. Every method taking a Continuation runs
 * its work through CoroutinesRoom.execute; the writes bind their arguments and wrap execution in
 * an explicit transaction. The reads acquire a pooled RoomSQLiteQuery, map each cursor row to a
 * PlaybackRawLog by looking up columns by name, and release the query once the cursor is closed.
 * getAllLogs differs: it returns a Flow that re-runs its query when the table changes, and it
 * keeps its query until finalize.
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

import me.selvenia.nsignage.model.data.room.PlaybackRawLog;

/**
 * Room's helper classes are used with raw generic types and some deprecated members, so these two
 * warnings are silenced for the whole class instead of call by call.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PlaybackRawLogDao_Impl implements PlaybackRawLogDao {
  // The single database every statement, query and transaction here runs against. It also drives
  // the invalidation tracking that makes the getAllLogs Flow re-query after writes to
  // playback_raw_logs.
  private final RoomDatabase db;

  // Holds the compiled INSERT and reuses it across calls. Its bind method fills the 13
  // placeholders in the same order as the column list, so adding or reordering a column means
  // changing both the SQL and bind together.
  private final EntityInsertionAdapter<PlaybackRawLog> insertionAdapterOfPlaybackRawLog;

  // Each SharedSQLiteStatement wraps one fixed SQL string. Callers must pair every acquire with a
  // release in a finally block, or the shared statement stays marked as in use.
  private final SharedSQLiteStatement preparedStmtOfUpdateEndInfo;

  // Shared UPDATE that forces play_count to 1 for one row id.
  private final SharedSQLiteStatement preparedStmtOfSetPlayCountToOne;

  // Shared DELETE of a single row by its primary key.
  private final SharedSQLiteStatement preparedStmtOfDeleteById;

  // Shared DELETE with no WHERE clause, which empties the table.
  private final SharedSQLiteStatement preparedStmtOfClearAllLogs;

  // Shared DELETE of rows whose created_at is strictly below a bound cutoff.
  private final SharedSQLiteStatement preparedStmtOfDeleteExpiredLogs;

  // Only wires objects to the database here. Each wrapper supplies its SQL through createQuery,
  // which the Room base class calls when it compiles the statement, so no SQL runs during
  // construction.
  public PlaybackRawLogDao_Impl(final RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfPlaybackRawLog = new EntityInsertionAdapter<PlaybackRawLog>(__db) {
      // OR ABORT makes a constraint conflict, such as inserting a non-zero id that already exists,
      // fail the statement with an exception instead of replacing or skipping the row. Inside the
      // callers' transactions that exception skips setTransactionSuccessful, so the whole
      // transaction rolls back.
      @Override
      protected String createQuery() {
        // An id of 0 is turned into NULL so that SQLite assigns a new row id.
        return "INSERT OR ABORT INTO `playback_raw_logs` (`playback_raw_log_id`,`device_id`,`content_id`,`playlist_id`,`program_id`,`template_id`,`play_at`,`ended_at`,`duration`,`play_status`,`screen_mode`,`created_at`,`play_count`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Placeholder numbers follow the column list in createQuery: 1 is the id, 2 device_id, 3 to
      // 6 the optional foreign ids, 7 and 8 the start and end times, 9 to 11 the text fields, 12
      // created_at and 13 play_count. For example, a log with id 0 and a null content_id binds 0
      // at 1, which nullif turns into NULL, and NULL at 3.
      @Override
      protected void bind(final SupportSQLiteStatement stmt, final PlaybackRawLog value) {
        // A primitive id is always bound. The value 0 is what requests a new row id, so callers
        // creating a log should leave the id at 0.
        stmt.bindLong(1, value.getPlayback_raw_log_id());
        stmt.bindLong(2, value.getDevice_id());
        // Boxed fields can be null, and binding a null through bindLong would fail after unboxing.
        // Each nullable getter is therefore checked first, and NULL is stored explicitly.
        if (value.getContent_id() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getContent_id());
        }
        if (value.getPlaylist_id() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getPlaylist_id());
        }
        if (value.getProgram_id() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getProgram_id());
        }
        if (value.getTemplate_id() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getTemplate_id());
        }
        // play_at and ended_at are stored as integers. Null means the time is not known yet; for
        // example, ended_at stays NULL until updateEndInfo sets it.
        if (value.getPlay_at() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getPlay_at());
        }
        if (value.getEnded_at() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getEnded_at());
        }
        // duration, play_status and screen_mode are stored as TEXT exactly as given. No parsing or
        // validation happens here.
        if (value.getDuration() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getDuration());
        }
        if (value.getPlay_status() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPlay_status());
        }
        if (value.getScreen_mode() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getScreen_mode());
        }
        // created_at and play_count come from primitive getters, so they are never NULL in rows
        // written by this adapter. deleteExpiredLogs and getOldestLogs rely on created_at for
        // filtering and ordering.
        stmt.bindLong(12, value.getCreated_at());
        stmt.bindLong(13, value.getPlay_count());
      }
    };
    // Binds three values in order: the new ended_at, the new play_status (which may be NULL), and
    // the id of the row to change.
    this.preparedStmtOfUpdateEndInfo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE playback_raw_logs SET ended_at = ?, play_status = ? WHERE playback_raw_log_id = ?";
        return _query;
      }
    };
    // The count is written as the literal 1 rather than incremented, so repeated calls leave it at
    // 1.
    this.preparedStmtOfSetPlayCountToOne = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE playback_raw_logs SET play_count = 1 WHERE playback_raw_log_id = ?";
        return _query;
      }
    };
    // Matches on the primary key, so it removes at most one row.
    this.preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM playback_raw_logs WHERE playback_raw_log_id = ?";
        return _query;
      }
    };
    // Removes every row without a condition. SQLite does not reset the row-id sequence for this,
    // unless the table was created with AUTOINCREMENT semantics that the schema would show.
    this.preparedStmtOfClearAllLogs = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM playback_raw_logs";
        return _query;
      }
    };
    // The comparison is strict. With a cutoff of 250, a row with created_at 250 is kept and one
    // with 249 is deleted.
    this.preparedStmtOfDeleteExpiredLogs = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM playback_raw_logs WHERE created_at < ?";
        return _query;
      }
    };
  }

  // Runs on Room's write path. insertAndReturnId returns the rowid of the new row, so with id 0
  // the caller gets the id SQLite just assigned, for example 42, and can later pass it to
  // updateEndInfo or deleteById.
  @Override
  public Object insertLog(final PlaybackRawLog log, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // The explicit transaction makes a failed insert roll back cleanly. endTransaction in
        // finally commits only if setTransactionSuccessful was reached; otherwise it rolls back
        // and the exception reaches the coroutine.
        db.beginTransaction();
        try {
          final Long _result = insertionAdapterOfPlaybackRawLog.insertAndReturnId(log);
          db.setTransactionSuccessful();
          return _result;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts the whole list inside one transaction. If the third of five logs hits a conflict, OR
  // ABORT throws, setTransactionSuccessful is skipped, and the first two inserts are rolled back
  // too. An empty list commits a transaction that changes nothing.
  @Override
  public Object insertLogs(final List<PlaybackRawLog> logs,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // Reuses the one compiled INSERT for every element, binding each log in turn. This is
          // cheaper than compiling per row and keeps all rows in the same transaction.
          insertionAdapterOfPlaybackRawLog.insert(logs);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  // Records how a playback ended by setting ended_at and play_status on one row. An id that
  // matches no row updates nothing and raises no error, so callers cannot tell from the result
  // whether the row existed.
  @Override
  public Object updateEndInfo(final int id, final long endedAt, final String playStatus,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Arguments are bound before the transaction starts. Binding is pure setup on the
        // statement and does not need the database lock.
        final SupportSQLiteStatement _stmt = preparedStmtOfUpdateEndInfo.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, endedAt);
        _argIndex = 2;
        // A null playStatus is written as SQL NULL. Such a row then drops out of the 'completed'
        // queries, because NULL never equals a string.
        if (playStatus == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, playStatus);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        // The outer try guarantees the shared statement is released even if beginTransaction or
        // the update throws. The inner try guarantees the transaction is ended on every path.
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
          preparedStmtOfUpdateEndInfo.release(_stmt);
        }
      }
    }, $completion);
  }

  // Sets play_count of one row to 1 using the shared statement. As with the other id-based writes,
  // an unknown id is a silent no-op.
  @Override
  public Object setPlayCountToOne(final int id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfSetPlayCountToOne.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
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
          preparedStmtOfSetPlayCountToOne.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes one row by id inside a transaction. Collectors of the getAllLogs Flow are then
  // re-queried, because Room's invalidation tracker sees a write to playback_raw_logs.
  @Override
  public Object deleteById(final int id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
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
          preparedStmtOfDeleteById.release(_stmt);
        }
      }
    }, $completion);
  }

  // Takes no arguments, so nothing is bound between acquire and execute. After it commits, an
  // active getAllLogs Flow re-runs and emits an empty list.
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

  // Deletes rows older than cutoffTime and returns how many went. cutoffTime must use the same
  // unit and clock as created_at, since the two are compared as raw numbers. For example, rows
  // with created_at 100, 200 and 300 and a cutoff of 250 delete two rows and return 2.
  @Override
  public Object deleteExpiredLogs(final long cutoffTime,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteExpiredLogs.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, cutoffTime);
        try {
          db.beginTransaction();
          try {
            // executeUpdateDelete reports the number of rows the DELETE changed. Boxing that count
            // into an Integer lets it travel back through the Callable and the coroutine.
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

  // Returns a cold Flow. Collecting it runs the query, then runs it again each time Room reports a
  // change to playback_raw_logs, and emits a fresh list each time. Rows come newest play_at first;
  // SQLite treats NULL as smaller than any value, so rows without play_at appear last under DESC.
  @Override
  public Flow<List<PlaybackRawLog>> getAllLogs() {
    final String _sql = "SELECT * FROM playback_raw_logs ORDER BY play_at DESC";
    // The query is acquired once, outside the Callable, because the Flow reruns the same Callable
    // for every emission. That is why it is not released after each run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(db, false, new String[] {"playback_raw_logs"}, new Callable<List<PlaybackRawLog>>() {
      @Override
      public List<PlaybackRawLog> call() throws Exception {
        // The false argument asks DBUtil not to copy the cursor into memory, and no cancellation
        // signal is passed, so the rows are read straight from the database cursor.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Looking columns up by name makes the mapping independent of the order SELECT * returns
          // them in. If a column is missing from the table, getColumnIndexOrThrow throws before
          // any row is read.
          final int _cursorIndexOfPlaybackRawLogId = CursorUtil.getColumnIndexOrThrow(_cursor, "playback_raw_log_id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "content_id");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
          final int _cursorIndexOfProgramId = CursorUtil.getColumnIndexOrThrow(_cursor, "program_id");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "template_id");
          final int _cursorIndexOfPlayAt = CursorUtil.getColumnIndexOrThrow(_cursor, "play_at");
          final int _cursorIndexOfEndedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "ended_at");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfPlayStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "play_status");
          final int _cursorIndexOfScreenMode = CursorUtil.getColumnIndexOrThrow(_cursor, "screen_mode");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfPlayCount = CursorUtil.getColumnIndexOrThrow(_cursor, "play_count");
          // Pre-sizing with getCount avoids growing the list while rows are added. With no
          // matching rows the loop never runs and an empty list, not null, is returned.
          final List<PlaybackRawLog> _result = new ArrayList<PlaybackRawLog>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PlaybackRawLog _item;
            final int _tmpPlayback_raw_log_id;
            _tmpPlayback_raw_log_id = _cursor.getInt(_cursorIndexOfPlaybackRawLogId);
            final int _tmpDevice_id;
            _tmpDevice_id = _cursor.getInt(_cursorIndexOfDeviceId);
            final Integer _tmpContent_id;
            // For nullable columns, isNull is checked first so that a stored NULL becomes a Java
            // null instead of the 0 a numeric getter would give.
            if (_cursor.isNull(_cursorIndexOfContentId)) {
              _tmpContent_id = null;
            } else {
              _tmpContent_id = _cursor.getInt(_cursorIndexOfContentId);
            }
            final Integer _tmpPlaylist_id;
            if (_cursor.isNull(_cursorIndexOfPlaylistId)) {
              _tmpPlaylist_id = null;
            } else {
              _tmpPlaylist_id = _cursor.getInt(_cursorIndexOfPlaylistId);
            }
            final Integer _tmpProgram_id;
            if (_cursor.isNull(_cursorIndexOfProgramId)) {
              _tmpProgram_id = null;
            } else {
              _tmpProgram_id = _cursor.getInt(_cursorIndexOfProgramId);
            }
            final Integer _tmpTemplate_id;
            if (_cursor.isNull(_cursorIndexOfTemplateId)) {
              _tmpTemplate_id = null;
            } else {
              _tmpTemplate_id = _cursor.getInt(_cursorIndexOfTemplateId);
            }
            final Long _tmpPlay_at;
            if (_cursor.isNull(_cursorIndexOfPlayAt)) {
              _tmpPlay_at = null;
            } else {
              _tmpPlay_at = _cursor.getLong(_cursorIndexOfPlayAt);
            }
            final Long _tmpEnded_at;
            if (_cursor.isNull(_cursorIndexOfEndedAt)) {
              _tmpEnded_at = null;
            } else {
              _tmpEnded_at = _cursor.getLong(_cursorIndexOfEndedAt);
            }
            final String _tmpDuration;
            if (_cursor.isNull(_cursorIndexOfDuration)) {
              _tmpDuration = null;
            } else {
              _tmpDuration = _cursor.getString(_cursorIndexOfDuration);
            }
            final String _tmpPlay_status;
            if (_cursor.isNull(_cursorIndexOfPlayStatus)) {
              _tmpPlay_status = null;
            } else {
              _tmpPlay_status = _cursor.getString(_cursorIndexOfPlayStatus);
            }
            final String _tmpScreen_mode;
            if (_cursor.isNull(_cursorIndexOfScreenMode)) {
              _tmpScreen_mode = null;
            } else {
              _tmpScreen_mode = _cursor.getString(_cursorIndexOfScreenMode);
            }
            // created_at and play_count are read with primitive getters, matching how bind always
            // writes them as non-null values.
            final long _tmpCreated_at;
            _tmpCreated_at = _cursor.getLong(_cursorIndexOfCreatedAt);
            final int _tmpPlay_count;
            _tmpPlay_count = _cursor.getInt(_cursorIndexOfPlayCount);
            // Arguments go positionally into the PlaybackRawLog constructor. Their order must
            // match that constructor's parameter order, and a swap between two same-typed fields
            // would compile but put values in the wrong fields.
            _item = new PlaybackRawLog(_tmpPlayback_raw_log_id,_tmpDevice_id,_tmpContent_id,_tmpPlaylist_id,_tmpProgram_id,_tmpTemplate_id,_tmpPlay_at,_tmpEnded_at,_tmpDuration,_tmpPlay_status,_tmpScreen_mode,_tmpCreated_at,_tmpPlay_count);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after every run, but the query object stays alive for the next
          // emission.
          _cursor.close();
        }
      }

      // Because the Flow may run its query many times, the pooled query can only be returned once
      // the Callable itself is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns a one-shot list of rows whose play_status is exactly 'completed', newest play_at
  // first. SQLite's default BINARY comparison is case-sensitive, so 'Completed' or 'COMPLETED'
  // would not match, and NULL statuses are excluded.
  @Override
  public Object getCompletedLogs(final Continuation<? super List<PlaybackRawLog>> $completion) {
    final String _sql = "SELECT * FROM playback_raw_logs WHERE play_status = 'completed' ORDER BY play_at DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal is handed to CoroutinesRoom.execute, which links it to cancellation of the
    // calling coroutine.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<PlaybackRawLog>>() {
      @Override
      public List<PlaybackRawLog> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfPlaybackRawLogId = CursorUtil.getColumnIndexOrThrow(_cursor, "playback_raw_log_id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "content_id");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
          final int _cursorIndexOfProgramId = CursorUtil.getColumnIndexOrThrow(_cursor, "program_id");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "template_id");
          final int _cursorIndexOfPlayAt = CursorUtil.getColumnIndexOrThrow(_cursor, "play_at");
          final int _cursorIndexOfEndedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "ended_at");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfPlayStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "play_status");
          final int _cursorIndexOfScreenMode = CursorUtil.getColumnIndexOrThrow(_cursor, "screen_mode");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfPlayCount = CursorUtil.getColumnIndexOrThrow(_cursor, "play_count");
          final List<PlaybackRawLog> _result = new ArrayList<PlaybackRawLog>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PlaybackRawLog _item;
            final int _tmpPlayback_raw_log_id;
            _tmpPlayback_raw_log_id = _cursor.getInt(_cursorIndexOfPlaybackRawLogId);
            final int _tmpDevice_id;
            _tmpDevice_id = _cursor.getInt(_cursorIndexOfDeviceId);
            final Integer _tmpContent_id;
            if (_cursor.isNull(_cursorIndexOfContentId)) {
              _tmpContent_id = null;
            } else {
              _tmpContent_id = _cursor.getInt(_cursorIndexOfContentId);
            }
            final Integer _tmpPlaylist_id;
            if (_cursor.isNull(_cursorIndexOfPlaylistId)) {
              _tmpPlaylist_id = null;
            } else {
              _tmpPlaylist_id = _cursor.getInt(_cursorIndexOfPlaylistId);
            }
            final Integer _tmpProgram_id;
            if (_cursor.isNull(_cursorIndexOfProgramId)) {
              _tmpProgram_id = null;
            } else {
              _tmpProgram_id = _cursor.getInt(_cursorIndexOfProgramId);
            }
            final Integer _tmpTemplate_id;
            if (_cursor.isNull(_cursorIndexOfTemplateId)) {
              _tmpTemplate_id = null;
            } else {
              _tmpTemplate_id = _cursor.getInt(_cursorIndexOfTemplateId);
            }
            final Long _tmpPlay_at;
            if (_cursor.isNull(_cursorIndexOfPlayAt)) {
              _tmpPlay_at = null;
            } else {
              _tmpPlay_at = _cursor.getLong(_cursorIndexOfPlayAt);
            }
            final Long _tmpEnded_at;
            if (_cursor.isNull(_cursorIndexOfEndedAt)) {
              _tmpEnded_at = null;
            } else {
              _tmpEnded_at = _cursor.getLong(_cursorIndexOfEndedAt);
            }
            final String _tmpDuration;
            if (_cursor.isNull(_cursorIndexOfDuration)) {
              _tmpDuration = null;
            } else {
              _tmpDuration = _cursor.getString(_cursorIndexOfDuration);
            }
            final String _tmpPlay_status;
            if (_cursor.isNull(_cursorIndexOfPlayStatus)) {
              _tmpPlay_status = null;
            } else {
              _tmpPlay_status = _cursor.getString(_cursorIndexOfPlayStatus);
            }
            final String _tmpScreen_mode;
            if (_cursor.isNull(_cursorIndexOfScreenMode)) {
              _tmpScreen_mode = null;
            } else {
              _tmpScreen_mode = _cursor.getString(_cursorIndexOfScreenMode);
            }
            final long _tmpCreated_at;
            _tmpCreated_at = _cursor.getLong(_cursorIndexOfCreatedAt);
            final int _tmpPlay_count;
            _tmpPlay_count = _cursor.getInt(_cursorIndexOfPlayCount);
            _item = new PlaybackRawLog(_tmpPlayback_raw_log_id,_tmpDevice_id,_tmpContent_id,_tmpPlaylist_id,_tmpProgram_id,_tmpTemplate_id,_tmpPlay_at,_tmpEnded_at,_tmpDuration,_tmpPlay_status,_tmpScreen_mode,_tmpCreated_at,_tmpPlay_count);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed first and the pooled query released second, both in finally. This
          // way a mapping exception does not leak either resource. After release the query object
          // must not be touched again.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Runs the same SQL as getAllLogs but as a single suspend call, so the caller gets one snapshot
  // of every row, whatever its status, rather than a stream of updates.
  @Override
  public Object getAllLogsForUpload(final Continuation<? super List<PlaybackRawLog>> $completion) {
    final String _sql = "SELECT * FROM playback_raw_logs ORDER BY play_at DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<PlaybackRawLog>>() {
      @Override
      public List<PlaybackRawLog> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfPlaybackRawLogId = CursorUtil.getColumnIndexOrThrow(_cursor, "playback_raw_log_id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "content_id");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
          final int _cursorIndexOfProgramId = CursorUtil.getColumnIndexOrThrow(_cursor, "program_id");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "template_id");
          final int _cursorIndexOfPlayAt = CursorUtil.getColumnIndexOrThrow(_cursor, "play_at");
          final int _cursorIndexOfEndedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "ended_at");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfPlayStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "play_status");
          final int _cursorIndexOfScreenMode = CursorUtil.getColumnIndexOrThrow(_cursor, "screen_mode");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfPlayCount = CursorUtil.getColumnIndexOrThrow(_cursor, "play_count");
          final List<PlaybackRawLog> _result = new ArrayList<PlaybackRawLog>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PlaybackRawLog _item;
            final int _tmpPlayback_raw_log_id;
            _tmpPlayback_raw_log_id = _cursor.getInt(_cursorIndexOfPlaybackRawLogId);
            final int _tmpDevice_id;
            _tmpDevice_id = _cursor.getInt(_cursorIndexOfDeviceId);
            final Integer _tmpContent_id;
            if (_cursor.isNull(_cursorIndexOfContentId)) {
              _tmpContent_id = null;
            } else {
              _tmpContent_id = _cursor.getInt(_cursorIndexOfContentId);
            }
            final Integer _tmpPlaylist_id;
            if (_cursor.isNull(_cursorIndexOfPlaylistId)) {
              _tmpPlaylist_id = null;
            } else {
              _tmpPlaylist_id = _cursor.getInt(_cursorIndexOfPlaylistId);
            }
            final Integer _tmpProgram_id;
            if (_cursor.isNull(_cursorIndexOfProgramId)) {
              _tmpProgram_id = null;
            } else {
              _tmpProgram_id = _cursor.getInt(_cursorIndexOfProgramId);
            }
            final Integer _tmpTemplate_id;
            if (_cursor.isNull(_cursorIndexOfTemplateId)) {
              _tmpTemplate_id = null;
            } else {
              _tmpTemplate_id = _cursor.getInt(_cursorIndexOfTemplateId);
            }
            final Long _tmpPlay_at;
            if (_cursor.isNull(_cursorIndexOfPlayAt)) {
              _tmpPlay_at = null;
            } else {
              _tmpPlay_at = _cursor.getLong(_cursorIndexOfPlayAt);
            }
            final Long _tmpEnded_at;
            if (_cursor.isNull(_cursorIndexOfEndedAt)) {
              _tmpEnded_at = null;
            } else {
              _tmpEnded_at = _cursor.getLong(_cursorIndexOfEndedAt);
            }
            final String _tmpDuration;
            if (_cursor.isNull(_cursorIndexOfDuration)) {
              _tmpDuration = null;
            } else {
              _tmpDuration = _cursor.getString(_cursorIndexOfDuration);
            }
            final String _tmpPlay_status;
            if (_cursor.isNull(_cursorIndexOfPlayStatus)) {
              _tmpPlay_status = null;
            } else {
              _tmpPlay_status = _cursor.getString(_cursorIndexOfPlayStatus);
            }
            final String _tmpScreen_mode;
            if (_cursor.isNull(_cursorIndexOfScreenMode)) {
              _tmpScreen_mode = null;
            } else {
              _tmpScreen_mode = _cursor.getString(_cursorIndexOfScreenMode);
            }
            final long _tmpCreated_at;
            _tmpCreated_at = _cursor.getLong(_cursorIndexOfCreatedAt);
            final int _tmpPlay_count;
            _tmpPlay_count = _cursor.getInt(_cursorIndexOfPlayCount);
            _item = new PlaybackRawLog(_tmpPlayback_raw_log_id,_tmpDevice_id,_tmpContent_id,_tmpPlaylist_id,_tmpProgram_id,_tmpTemplate_id,_tmpPlay_at,_tmpEnded_at,_tmpDuration,_tmpPlay_status,_tmpScreen_mode,_tmpCreated_at,_tmpPlay_count);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Pages through completed rows, oldest play_at first. With limit 50 and offset 100, rows 101 to
  // 150 of that ordering are returned. Rows with equal play_at have no further sort key. If rows
  // are deleted between calls, a later offset shifts past rows that were never returned.
  @Override
  public Object getCompletedLogsBatch(final int limit, final int offset,
      final Continuation<? super List<PlaybackRawLog>> $completion) {
    // SQLite treats a negative LIMIT as no limit. A limit of -1 would therefore return every
    // completed row from the offset onward.
    final String _sql = "SELECT * FROM playback_raw_logs WHERE play_status = 'completed' ORDER BY play_at ASC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Unlike the writes, the bindings go straight onto the pooled query before execution. The
    // Callable then only runs the query and maps rows.
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<PlaybackRawLog>>() {
      @Override
      public List<PlaybackRawLog> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfPlaybackRawLogId = CursorUtil.getColumnIndexOrThrow(_cursor, "playback_raw_log_id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "content_id");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
          final int _cursorIndexOfProgramId = CursorUtil.getColumnIndexOrThrow(_cursor, "program_id");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "template_id");
          final int _cursorIndexOfPlayAt = CursorUtil.getColumnIndexOrThrow(_cursor, "play_at");
          final int _cursorIndexOfEndedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "ended_at");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfPlayStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "play_status");
          final int _cursorIndexOfScreenMode = CursorUtil.getColumnIndexOrThrow(_cursor, "screen_mode");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfPlayCount = CursorUtil.getColumnIndexOrThrow(_cursor, "play_count");
          final List<PlaybackRawLog> _result = new ArrayList<PlaybackRawLog>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PlaybackRawLog _item;
            final int _tmpPlayback_raw_log_id;
            _tmpPlayback_raw_log_id = _cursor.getInt(_cursorIndexOfPlaybackRawLogId);
            final int _tmpDevice_id;
            _tmpDevice_id = _cursor.getInt(_cursorIndexOfDeviceId);
            final Integer _tmpContent_id;
            if (_cursor.isNull(_cursorIndexOfContentId)) {
              _tmpContent_id = null;
            } else {
              _tmpContent_id = _cursor.getInt(_cursorIndexOfContentId);
            }
            final Integer _tmpPlaylist_id;
            if (_cursor.isNull(_cursorIndexOfPlaylistId)) {
              _tmpPlaylist_id = null;
            } else {
              _tmpPlaylist_id = _cursor.getInt(_cursorIndexOfPlaylistId);
            }
            final Integer _tmpProgram_id;
            if (_cursor.isNull(_cursorIndexOfProgramId)) {
              _tmpProgram_id = null;
            } else {
              _tmpProgram_id = _cursor.getInt(_cursorIndexOfProgramId);
            }
            final Integer _tmpTemplate_id;
            if (_cursor.isNull(_cursorIndexOfTemplateId)) {
              _tmpTemplate_id = null;
            } else {
              _tmpTemplate_id = _cursor.getInt(_cursorIndexOfTemplateId);
            }
            final Long _tmpPlay_at;
            if (_cursor.isNull(_cursorIndexOfPlayAt)) {
              _tmpPlay_at = null;
            } else {
              _tmpPlay_at = _cursor.getLong(_cursorIndexOfPlayAt);
            }
            final Long _tmpEnded_at;
            if (_cursor.isNull(_cursorIndexOfEndedAt)) {
              _tmpEnded_at = null;
            } else {
              _tmpEnded_at = _cursor.getLong(_cursorIndexOfEndedAt);
            }
            final String _tmpDuration;
            if (_cursor.isNull(_cursorIndexOfDuration)) {
              _tmpDuration = null;
            } else {
              _tmpDuration = _cursor.getString(_cursorIndexOfDuration);
            }
            final String _tmpPlay_status;
            if (_cursor.isNull(_cursorIndexOfPlayStatus)) {
              _tmpPlay_status = null;
            } else {
              _tmpPlay_status = _cursor.getString(_cursorIndexOfPlayStatus);
            }
            final String _tmpScreen_mode;
            if (_cursor.isNull(_cursorIndexOfScreenMode)) {
              _tmpScreen_mode = null;
            } else {
              _tmpScreen_mode = _cursor.getString(_cursorIndexOfScreenMode);
            }
            final long _tmpCreated_at;
            _tmpCreated_at = _cursor.getLong(_cursorIndexOfCreatedAt);
            final int _tmpPlay_count;
            _tmpPlay_count = _cursor.getInt(_cursorIndexOfPlayCount);
            _item = new PlaybackRawLog(_tmpPlayback_raw_log_id,_tmpDevice_id,_tmpContent_id,_tmpPlaylist_id,_tmpProgram_id,_tmpTemplate_id,_tmpPlay_at,_tmpEnded_at,_tmpDuration,_tmpPlay_status,_tmpScreen_mode,_tmpCreated_at,_tmpPlay_count);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts completed rows. COUNT(*) always yields exactly one non-null row, 0 when nothing
  // matches, so the null branches below cover cursor states this SQL does not produce.
  @Override
  public Object getCompletedLogCount(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM playback_raw_logs WHERE play_status = 'completed'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Integer _result;
          // moveToFirst returns false only for an empty result. In that case null is returned
          // instead of reading from an invalid cursor position.
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getInt(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns up to count rows with the smallest created_at values, oldest first. A count of 0 gives
  // an empty list, and a count larger than the table returns every row.
  @Override
  public Object getOldestLogs(final int count,
      final Continuation<? super List<PlaybackRawLog>> $completion) {
    final String _sql = "SELECT * FROM playback_raw_logs ORDER BY created_at ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int count is widened to long for binding. The limit is applied in SQL, so only the
    // requested rows are read from the cursor.
    _statement.bindLong(_argIndex, count);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<PlaybackRawLog>>() {
      @Override
      public List<PlaybackRawLog> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfPlaybackRawLogId = CursorUtil.getColumnIndexOrThrow(_cursor, "playback_raw_log_id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "content_id");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
          final int _cursorIndexOfProgramId = CursorUtil.getColumnIndexOrThrow(_cursor, "program_id");
          final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "template_id");
          final int _cursorIndexOfPlayAt = CursorUtil.getColumnIndexOrThrow(_cursor, "play_at");
          final int _cursorIndexOfEndedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "ended_at");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfPlayStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "play_status");
          final int _cursorIndexOfScreenMode = CursorUtil.getColumnIndexOrThrow(_cursor, "screen_mode");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfPlayCount = CursorUtil.getColumnIndexOrThrow(_cursor, "play_count");
          final List<PlaybackRawLog> _result = new ArrayList<PlaybackRawLog>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PlaybackRawLog _item;
            final int _tmpPlayback_raw_log_id;
            _tmpPlayback_raw_log_id = _cursor.getInt(_cursorIndexOfPlaybackRawLogId);
            final int _tmpDevice_id;
            _tmpDevice_id = _cursor.getInt(_cursorIndexOfDeviceId);
            final Integer _tmpContent_id;
            if (_cursor.isNull(_cursorIndexOfContentId)) {
              _tmpContent_id = null;
            } else {
              _tmpContent_id = _cursor.getInt(_cursorIndexOfContentId);
            }
            final Integer _tmpPlaylist_id;
            if (_cursor.isNull(_cursorIndexOfPlaylistId)) {
              _tmpPlaylist_id = null;
            } else {
              _tmpPlaylist_id = _cursor.getInt(_cursorIndexOfPlaylistId);
            }
            final Integer _tmpProgram_id;
            if (_cursor.isNull(_cursorIndexOfProgramId)) {
              _tmpProgram_id = null;
            } else {
              _tmpProgram_id = _cursor.getInt(_cursorIndexOfProgramId);
            }
            final Integer _tmpTemplate_id;
            if (_cursor.isNull(_cursorIndexOfTemplateId)) {
              _tmpTemplate_id = null;
            } else {
              _tmpTemplate_id = _cursor.getInt(_cursorIndexOfTemplateId);
            }
            final Long _tmpPlay_at;
            if (_cursor.isNull(_cursorIndexOfPlayAt)) {
              _tmpPlay_at = null;
            } else {
              _tmpPlay_at = _cursor.getLong(_cursorIndexOfPlayAt);
            }
            final Long _tmpEnded_at;
            if (_cursor.isNull(_cursorIndexOfEndedAt)) {
              _tmpEnded_at = null;
            } else {
              _tmpEnded_at = _cursor.getLong(_cursorIndexOfEndedAt);
            }
            final String _tmpDuration;
            if (_cursor.isNull(_cursorIndexOfDuration)) {
              _tmpDuration = null;
            } else {
              _tmpDuration = _cursor.getString(_cursorIndexOfDuration);
            }
            final String _tmpPlay_status;
            if (_cursor.isNull(_cursorIndexOfPlayStatus)) {
              _tmpPlay_status = null;
            } else {
              _tmpPlay_status = _cursor.getString(_cursorIndexOfPlayStatus);
            }
            final String _tmpScreen_mode;
            if (_cursor.isNull(_cursorIndexOfScreenMode)) {
              _tmpScreen_mode = null;
            } else {
              _tmpScreen_mode = _cursor.getString(_cursorIndexOfScreenMode);
            }
            final long _tmpCreated_at;
            _tmpCreated_at = _cursor.getLong(_cursorIndexOfCreatedAt);
            final int _tmpPlay_count;
            _tmpPlay_count = _cursor.getInt(_cursorIndexOfPlayCount);
            _item = new PlaybackRawLog(_tmpPlayback_raw_log_id,_tmpDevice_id,_tmpContent_id,_tmpPlaylist_id,_tmpProgram_id,_tmpTemplate_id,_tmpPlay_at,_tmpEnded_at,_tmpDuration,_tmpPlay_status,_tmpScreen_mode,_tmpCreated_at,_tmpPlay_count);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Deletes all rows whose id is in ids, in one statement and one transaction. The SQL is built
  // per call because the number of placeholders equals the list size: ids [4, 7, 9] produce IN
  // (?,?,?).
  @Override
  public Object deleteLogsByIds(final List<Integer> ids,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM playback_raw_logs WHERE playback_raw_log_id IN (");
        final int _inputSize = ids.size();
        // One placeholder is written per element. A very long list can exceed SQLite's cap on host
        // parameters, which makes compileStatement fail before anything is deleted. An empty list
        // gives IN (), which SQLite accepts and which matches no row.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // This statement is compiled fresh rather than taken from a shared one, because its SQL
        // text changes with the list size. It is not released back to any pool afterward.
        final SupportSQLiteStatement _stmt = db.compileStatement(_sql);
        int _argIndex = 1;
        for (Integer _item : ids) {
          // A null element binds SQL NULL. NULL never compares equal inside IN, so that element
          // removes nothing, while the other ids are still deleted.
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

  // Every mapped column is a primitive, a boxed number or a String, which Room handles without
  // type converters. That is why the list of required converter classes is empty.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
