/*
 * Holds two log tables, device_raw_logs and playback_raw_logs, at schema version 3.
 * createOpenHelper builds the callback that creates, drops, opens and validates that schema and
 * passes it to the configured SQLite helper factory; onOpen stores the live connection and starts
 * the invalidation tracker, which watches the same two tables. The two DAO accessors build their
 * implementations lazily, one per database instance, using double-checked locking on volatile
 * fields. clearAllTables empties both tables in one transaction, then checkpoints and compacts the
 * file.
 */
package me.selvenia.nsignage.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile so a DAO built inside the synchronized block is seen fully constructed by threads
  // reading it without the lock.
  private volatile DeviceLogDao _deviceLogDao;

  private volatile PlaybackRawLogDao _playbackRawLogDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // 3 is the schema version; when an existing file reports a different version, RoomOpenHelper
    // runs migrations or, where the configuration allows, drops and recreates the tables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Column types and NOT NULL flags here must match onValidateSchema exactly, or opening
        // fails with the Expected/Found message built there.
        db.execSQL("CREATE TABLE IF NOT EXISTS `device_raw_logs` (`device_raw_log_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serial_no` TEXT NOT NULL, `event_id` TEXT NOT NULL, `event_type` TEXT NOT NULL, `event_category` TEXT NOT NULL, `event_timestamp` INTEGER NOT NULL, `event_description` TEXT NOT NULL, `severity_level` TEXT NOT NULL, `created_at` INTEGER NOT NULL)");
        // Only device_id, created_at and play_count are required here; the other columns accept
        // null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `playback_raw_logs` (`playback_raw_log_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `device_id` INTEGER NOT NULL, `content_id` INTEGER, `playlist_id` INTEGER, `program_id` INTEGER, `template_id` INTEGER, `play_at` INTEGER, `ended_at` INTEGER, `duration` TEXT, `play_status` TEXT, `screen_mode` TEXT, `created_at` INTEGER NOT NULL, `play_count` INTEGER NOT NULL)");
        // Each of these five single-column indexes must also appear in _indicesPlaybackRawLogs, or
        // validation fails.
        db.execSQL("CREATE INDEX IF NOT EXISTS `device_idx` ON `playback_raw_logs` (`device_id`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `content_idx` ON `playback_raw_logs` (`content_id`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `program_idx` ON `playback_raw_logs` (`program_id`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `playlist_idx` ON `playback_raw_logs` (`playlist_id`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `template_idx` ON `playback_raw_logs` (`template_id`)");
        // The row with id 42 stores the schema hash, which RoomOpenHelper reads on open and
        // compares with the first hash string passed to it below.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps exactly one row at id 42, so recreating the tables overwrites
        // the hash instead of adding a second row.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '718bf9b64441f7e427d22ee48ddcafa4')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Only the two entity tables are dropped; room_master_table stays, and createAllTables
        // rewrites its hash afterwards.
        db.execSQL("DROP TABLE IF EXISTS `device_raw_logs`");
        db.execSQL("DROP TABLE IF EXISTS `playback_raw_logs`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            // Each registered callback, in list order, is told that stored data was wiped.
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            // Runs only when the file is first created, after createAllTables.
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Set before the tracker starts and before user callbacks run, since both work through
        // this connection.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes full-text-search sync triggers before tables change; this schema registers no
        // shadow tables, as the empty map in createInvalidationTracker shows.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Capacity 9 equals the column count; primary key position 1 marks device_raw_log_id as
        // the only key column, and 0 marks a non-key column.
        final HashMap<String, TableInfo.Column> _columnsDeviceRawLogs = new HashMap<String, TableInfo.Column>(9);
        _columnsDeviceRawLogs.put("device_raw_log_id", new TableInfo.Column("device_raw_log_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceRawLogs.put("serial_no", new TableInfo.Column("serial_no", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceRawLogs.put("event_id", new TableInfo.Column("event_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceRawLogs.put("event_type", new TableInfo.Column("event_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceRawLogs.put("event_category", new TableInfo.Column("event_category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceRawLogs.put("event_timestamp", new TableInfo.Column("event_timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceRawLogs.put("event_description", new TableInfo.Column("event_description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceRawLogs.put("severity_level", new TableInfo.Column("severity_level", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceRawLogs.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeviceRawLogs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeviceRawLogs = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeviceRawLogs = new TableInfo("device_raw_logs", _columnsDeviceRawLogs, _foreignKeysDeviceRawLogs, _indicesDeviceRawLogs);
        // Reads the table as it exists in the file; equals compares columns, foreign keys and
        // indices, so a changed type, nullability or key fails the check.
        final TableInfo _existingDeviceRawLogs = TableInfo.read(db, "device_raw_logs");
        // Returns at the first mismatch, so playback_raw_logs is not checked when this table
        // already fails.
        if (!_infoDeviceRawLogs.equals(_existingDeviceRawLogs)) {
          return new RoomOpenHelper.ValidationResult(false, "device_raw_logs(me.selvenia.nsignage.model.data.room.DeviceRawLog).\n"
                  + " Expected:\n" + _infoDeviceRawLogs + "\n"
                  + " Found:\n" + _existingDeviceRawLogs);
        }
        final HashMap<String, TableInfo.Column> _columnsPlaybackRawLogs = new HashMap<String, TableInfo.Column>(13);
        _columnsPlaybackRawLogs.put("playback_raw_log_id", new TableInfo.Column("playback_raw_log_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaybackRawLogs.put("device_id", new TableInfo.Column("device_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // false means nullable, matching the missing NOT NULL in the CREATE statement.
        _columnsPlaybackRawLogs.put("content_id", new TableInfo.Column("content_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaybackRawLogs.put("playlist_id", new TableInfo.Column("playlist_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaybackRawLogs.put("program_id", new TableInfo.Column("program_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaybackRawLogs.put("template_id", new TableInfo.Column("template_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaybackRawLogs.put("play_at", new TableInfo.Column("play_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaybackRawLogs.put("ended_at", new TableInfo.Column("ended_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaybackRawLogs.put("duration", new TableInfo.Column("duration", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaybackRawLogs.put("play_status", new TableInfo.Column("play_status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaybackRawLogs.put("screen_mode", new TableInfo.Column("screen_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaybackRawLogs.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaybackRawLogs.put("play_count", new TableInfo.Column("play_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPlaybackRawLogs = new HashSet<TableInfo.ForeignKey>(0);
        // Names, the non-unique flag and ASC order must match the CREATE INDEX statements in
        // createAllTables.
        final HashSet<TableInfo.Index> _indicesPlaybackRawLogs = new HashSet<TableInfo.Index>(5);
        _indicesPlaybackRawLogs.add(new TableInfo.Index("device_idx", false, Arrays.asList("device_id"), Arrays.asList("ASC")));
        _indicesPlaybackRawLogs.add(new TableInfo.Index("content_idx", false, Arrays.asList("content_id"), Arrays.asList("ASC")));
        _indicesPlaybackRawLogs.add(new TableInfo.Index("program_idx", false, Arrays.asList("program_id"), Arrays.asList("ASC")));
        _indicesPlaybackRawLogs.add(new TableInfo.Index("playlist_idx", false, Arrays.asList("playlist_id"), Arrays.asList("ASC")));
        _indicesPlaybackRawLogs.add(new TableInfo.Index("template_idx", false, Arrays.asList("template_id"), Arrays.asList("ASC")));
        final TableInfo _infoPlaybackRawLogs = new TableInfo("playback_raw_logs", _columnsPlaybackRawLogs, _foreignKeysPlaybackRawLogs, _indicesPlaybackRawLogs);
        final TableInfo _existingPlaybackRawLogs = TableInfo.read(db, "playback_raw_logs");
        if (!_infoPlaybackRawLogs.equals(_existingPlaybackRawLogs)) {
          return new RoomOpenHelper.ValidationResult(false, "playback_raw_logs(me.selvenia.nsignage.model.data.room.PlaybackRawLog).\n"
                  + " Expected:\n" + _infoPlaybackRawLogs + "\n"
                  + " Found:\n" + _existingPlaybackRawLogs);
        }
        // Both tables matched, so opening proceeds.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "718bf9b64441f7e427d22ee48ddcafa4", "2392b6a19a09de28c2f6ec77fee507de");
    // The file name comes from config.name, and the callback above drives create, upgrade and open
    // for that file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only these two tables are observed; writes to any other table trigger no invalidation.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "device_raw_logs","playback_raw_logs");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the database allows main-thread queries, since the deletes
    // and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `device_raw_logs`");
      _db.execSQL("DELETE FROM `playback_raw_logs`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after endTransaction so the checkpoint can copy the write-ahead log into the main
      // file; close releases the returned cursor.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction, so compaction is skipped while an outer
      // transaction is still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO to the type converter classes it needs, so the database can check that they
    // were supplied.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DeviceLogDao.class, DeviceLogDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PlaybackRawLogDao.class, PlaybackRawLogDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs, and getAutoMigrations below returns an empty list as well.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public DeviceLogDao deviceLogDao() {
    // Fast path without locking once the DAO exists.
    if (_deviceLogDao != null) {
      return _deviceLogDao;
    } else {
      synchronized(this) {
        // Rechecked under the lock so two racing threads build only one DeviceLogDao_Impl.
        if(_deviceLogDao == null) {
          _deviceLogDao = new DeviceLogDao_Impl(this);
        }
        return _deviceLogDao;
      }
    }
  }

  @Override
  public PlaybackRawLogDao playbackLogDao() {
    // Same double-checked pattern as deviceLogDao, using its own volatile field.
    if (_playbackRawLogDao != null) {
      return _playbackRawLogDao;
    } else {
      synchronized(this) {
        if(_playbackRawLogDao == null) {
          _playbackRawLogDao = new PlaybackRawLogDao_Impl(this);
        }
        return _playbackRawLogDao;
      }
    }
  }
}
