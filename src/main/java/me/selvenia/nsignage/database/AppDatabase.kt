/*
 * Declares the Room database that holds the device and playback raw log tables at schema version
 * 3, and shares one instance across the process. getDatabase builds that instance lazily under a
 * lock on the companion. It also registers two migrations, so a database stored at version 1 or 2
 * is upgraded step by step to 3 before any DAO runs. The first migration creates both tables and
 * the playback indexes. The second rebuilds device_raw_logs so that serial_number becomes
 * serial_no, keeping every row and its id.
 */
package me.selvenia.nsignage.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import me.selvenia.nsignage.model.data.room.DeviceRawLog
import me.selvenia.nsignage.model.data.room.PlaybackRawLog

/**
 * The version must equal the end of the last migration; Room chains 1→2→3 from the stored version,
 * and fails to open when no path exists and no fallback is configured. exportSchema = false means
 * no schema file is written.
 */
@Database(
    entities = [DeviceRawLog::class, PlaybackRawLog::class],
    version = 3,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Room generates the bodies of both DAO accessors; DAOs taken from the same instance share one
     * connection pool.
     */
    abstract fun deviceLogDao(): DeviceLogDao
    abstract fun playbackLogDao(): PlaybackRawLogDao
    
    companion object {
        /**
         * Volatile makes a write to INSTANCE inside the lock visible to the unlocked read in
         * getDatabase on other threads.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null
        
        // Migration from version 1 to 2
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            // IF NOT EXISTS lets this step run over a database that already holds these tables
            // without failing. play_count has DEFAULT 0, so rows inserted without it still satisfy
            // NOT NULL.
            override fun migrate(database: SupportSQLiteDatabase) {
                // Create device_raw_logs table
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS `device_raw_logs` (
                        `device_raw_log_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `serial_number` TEXT NOT NULL,
                        `event_id` TEXT NOT NULL,
                        `event_type` TEXT NOT NULL,
                        `event_category` TEXT NOT NULL,
                        `event_timestamp` INTEGER NOT NULL,
                        `event_description` TEXT NOT NULL,
                        `severity_level` TEXT NOT NULL,
                        `created_at` INTEGER NOT NULL
                    )
                """)
                
                // Create playback_raw_logs table
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS `playback_raw_logs` (
                        `playback_raw_log_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `device_id` INTEGER NOT NULL,
                        `content_id` INTEGER,
                        `playlist_id` INTEGER,
                        `program_id` INTEGER,
                        `template_id` INTEGER,
                        `play_at` INTEGER,
                        `ended_at` INTEGER,
                        `duration` TEXT,
                        `play_status` TEXT,
                        `screen_mode` TEXT,
                        `created_at` INTEGER NOT NULL,
                        `play_count` INTEGER NOT NULL DEFAULT 0
                    )
                """)
                
                // Create indices for playback_raw_logs
                database.execSQL("CREATE INDEX IF NOT EXISTS `device_idx` ON `playback_raw_logs` (`device_id`)")
                // These are single-column indexes on each reference column of playback_raw_logs,
                // so filters and lookups by content, program, playlist or template avoid a full
                // scan.
                database.execSQL("CREATE INDEX IF NOT EXISTS `content_idx` ON `playback_raw_logs` (`content_id`)")
                database.execSQL("CREATE INDEX IF NOT EXISTS `program_idx` ON `playback_raw_logs` (`program_id`)")
                database.execSQL("CREATE INDEX IF NOT EXISTS `playlist_idx` ON `playback_raw_logs` (`playlist_id`)")
                database.execSQL("CREATE INDEX IF NOT EXISTS `template_idx` ON `playback_raw_logs` (`template_id`)")
            }
        }
        
        // Migration from version 2 to 3
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            // The column is renamed by rebuilding the table. The order matters: copy before drop,
            // or the rows are lost; rename last, so the result takes the original name.
            // device_raw_log_id is copied explicitly, so existing ids stay the same.
            override fun migrate(database: SupportSQLiteDatabase) {
                // Create new device_raw_logs table with correct column names
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS `device_raw_logs_new` (
                        `device_raw_log_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `serial_no` TEXT NOT NULL,
                        `event_id` TEXT NOT NULL,
                        `event_type` TEXT NOT NULL,
                        `event_category` TEXT NOT NULL,
                        `event_timestamp` INTEGER NOT NULL,
                        `event_description` TEXT NOT NULL,
                        `severity_level` TEXT NOT NULL,
                        `created_at` INTEGER NOT NULL
                    )
                """)
                
                // Copy data from old table to new table
                database.execSQL("""
                    INSERT INTO `device_raw_logs_new` 
                    (`device_raw_log_id`, `serial_no`, `event_id`, `event_type`, `event_category`, 
                     `event_timestamp`, `event_description`, `severity_level`, `created_at`)
                    SELECT 
                        `device_raw_log_id`, `serial_number`, `event_id`, `event_type`, `event_category`,
                        `event_timestamp`, `event_description`, `severity_level`, `created_at`
                    FROM `device_raw_logs`
                """)
                
                // Drop old table
                database.execSQL("DROP TABLE `device_raw_logs`")
                
                // Rename new table to old table name
                database.execSQL("ALTER TABLE `device_raw_logs_new` RENAME TO `device_raw_logs`")
            }
        }
        
        /**
         * applicationContext keeps the singleton from holding an Activity. The first INSTANCE read
         * is unlocked, so calls after the first skip synchronization.
         */
        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // This is a second check inside the lock: a thread that waited while another built
                // the database returns that instance instead of opening a second one. The return
                // exits getDatabase itself.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "nsignage_database"
                )
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                .build()
                // The instance is published before the lock is released, so the next waiting
                // thread sees it in the check above.
                INSTANCE = instance
                instance
            }
        }
    }
}
