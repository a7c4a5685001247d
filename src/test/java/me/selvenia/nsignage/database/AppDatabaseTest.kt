/*
 * Robolectric tests of the Room database. One writes device and playback logs through the DAOs and
 * reads them back. The other hand-builds a version 1 file and then a version 2 file and opens each
 * through getDatabase. closeDatabase closes the instance held in AppDatabase's static INSTANCE
 * field and clears it, after each test and in the middle of the migration test.
 */
package me.selvenia.nsignage.database

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.runBlocking
import me.selvenia.nsignage.model.data.room.DeviceRawLog
import me.selvenia.nsignage.model.data.room.PlaybackRawLog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppDatabaseTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @After
    fun closeDatabase() {
        // Clearing the field after close means the next getDatabase call does not find the closed
        // instance there.
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }

    private fun deviceLog(id: String, at: Long) =
        DeviceRawLog(serial_no = "SN-1", event_id = id, event_type = "BOOT", event_category = "SYSTEM",
            event_timestamp = at, event_description = "boot", severity_level = "INFO", created_at = at)

    @Test
    fun logsAreWrittenAndReadBackThroughTheDaos() = runBlocking {
        val db = AppDatabase.getDatabase(context)
        // The later log is inserted first, so the upload list must come back sorted rather than in
        // insertion order.
        db.deviceLogDao().insertLogs(listOf(deviceLog("b", 2_000), deviceLog("a", 1_000)))
        val playbackId = db.playbackLogDao().insertLog(
            PlaybackRawLog(device_id = 7, content_id = 3, playlist_id = null, program_id = 1, template_id = null,
                play_at = 1_000, ended_at = null, duration = null, play_status = "playing", screen_mode = "MAIN",
                created_at = 1_000, play_count = 0)
        )

        assertEquals(listOf("a", "b"), db.deviceLogDao().getAllLogsForUpload().map { it.event_id })
        // Logs stamped 1000 and 2000 with a cutoff of 2000: the call must report one deletion and
        // leave one row.
        assertEquals(1, db.deviceLogDao().deleteExpiredLogs(2_000))
        assertEquals(1, db.deviceLogDao().getLogCount())
        val playback = db.playbackLogDao().getAllLogsForUpload().single()
        // insertLog gives the new row id as a Long, while the entity's key is an Int.
        assertEquals(playbackId.toInt(), playback.playback_raw_log_id)
        assertEquals("MAIN", playback.screen_mode)
    }

    @Test
    fun oldDatabasesAreMigratedToVersionThree() = runBlocking {
        val file = context.getDatabasePath("nsignage_database").apply { parentFile?.mkdirs() }
        // A version 1 file with no tables, which getDatabase must still open to a working DAO.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { it.version = 1 }
        assertEquals(0, AppDatabase.getDatabase(context).deviceLogDao().getLogCount())
        closeDatabase()
        context.deleteDatabase("nsignage_database")

        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            // The version 2 device table names the column serial_number, while the entity reads
            // serial_no, so the check below shows that the value reaches the new name.
            it.execSQL("CREATE TABLE device_raw_logs (device_raw_log_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, serial_number TEXT NOT NULL, event_id TEXT NOT NULL, event_type TEXT NOT NULL, event_category TEXT NOT NULL, event_timestamp INTEGER NOT NULL, event_description TEXT NOT NULL, severity_level TEXT NOT NULL, created_at INTEGER NOT NULL)")
            it.execSQL("CREATE TABLE playback_raw_logs (playback_raw_log_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, device_id INTEGER NOT NULL, content_id INTEGER, playlist_id INTEGER, program_id INTEGER, template_id INTEGER, play_at INTEGER, ended_at INTEGER, duration TEXT, play_status TEXT, screen_mode TEXT, created_at INTEGER NOT NULL, play_count INTEGER NOT NULL)")
            for (column in listOf("device", "content", "program", "playlist", "template")) {
                it.execSQL("CREATE INDEX ${column}_idx ON playback_raw_logs (${column}_id)")
            }
            it.execSQL("INSERT INTO device_raw_logs VALUES (5, 'SN-OLD', 'e', 'BOOT', 'SYSTEM', 10, 'd', 'INFO', 10)")
            it.version = 2
        }
        // Row 5 must come through with its id and serial kept.
        val migrated = AppDatabase.getDatabase(context).deviceLogDao().getAllLogsForUpload().single()
        assertEquals(5, migrated.device_raw_log_id)
        assertEquals("SN-OLD", migrated.serial_no)
    }
}
