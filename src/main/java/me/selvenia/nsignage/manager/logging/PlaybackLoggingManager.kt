/*
 * Records when each playable item starts and ends on one display as rows in the local playback log
 * table, then periodically uploads finished rows and deletes the ones the server accepted.
 * logPlaybackStart inserts a row and remembers its id under a key built from the item and the
 * display, and logPlaybackEnd looks that key up to close the row. Construction starts a background
 * loop that pages through completed rows every 30 minutes and sends them with retries. One
 * instance exists per display type.
 */
package me.selvenia.nsignage.manager.logging

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.obvetia.display.manager.Device
import me.selvenia.nsignage.database.AppDatabase
import me.selvenia.nsignage.helper.getProgramId
import me.selvenia.nsignage.helper.isDirectContent
import me.selvenia.nsignage.helper.isDirectPlaylist
import me.selvenia.nsignage.helper.isDirectTemplate
import me.selvenia.nsignage.helper.isFromProgram
import me.selvenia.nsignage.model.data.DisplayType
import me.selvenia.nsignage.model.data.Playable
import me.selvenia.nsignage.model.data.PlaybackLogEvent
import me.selvenia.nsignage.model.data.room.PlaybackRawLog
import me.selvenia.nsignage.model.repository.PlaybackRepository
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Formats the time in the fixed Asia/Singapore zone, not the device zone, with the offset written
 * as ±hh:mm; a new formatter is built on each call.
 */
private fun Date.toIsoString(): String {
    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault())
    formatter.timeZone = TimeZone.getTimeZone("Asia/Singapore")
    return formatter.format(this)
}

/**
 * The display type goes into every log key, so the main and secondary displays track their open
 * rows separately.
 */
class PlaybackLoggingManager private constructor(
    private val context: Context,
    private val displayType: DisplayType
) {

    private val database = AppDatabase.getDatabase(context)
    private val dao = database.playbackLogDao()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var uploadJob: Job? = null

    /**
     * Maps a log key to the row id of the latest start for that key that has not yet ended.
     */
    private val logIdMap = mutableMapOf< String, Int >()

    init {
        startPeriodicUpload()
    }

    /**
     * If the insert fails, no id is recorded, so the matching logPlaybackEnd finds nothing and
     * writes nothing.
     */
    suspend fun logPlaybackStart(playable: Playable, deviceId: Int = 0) {
        val logKey = generateLogKey(playable)
        val now = System.currentTimeMillis()

        // Only one id is set, chosen by the first matching source check in the same order
        // generateLogKey uses; when no check matches, all four stay 0.
        var contentId: Int = 0
        var programId: Int = 0
        var playlistId: Int = 0
        var templateId: Int = 0

        if(playable.isFromProgram()) {
            programId = playable.getProgramId()
        } else if( playable.isDirectContent() ) {
            contentId = playable.contentItem?.content_id ?: 0
        } else if( playable.isDirectTemplate() ){
            templateId = playable.templateLayout?.templateId ?: 0
        } else if( playable.isDirectPlaylist() ) {
            playlistId = playable.contentItem?.playlist_id ?: 0
        }

        val duration = (playable.duration ).toString()

        // The row starts open, with a null ended_at and a play_count of 0, until logPlaybackEnd
        // fills them in.
        val newLog = PlaybackRawLog(
            device_id = deviceId,
            content_id = contentId,
            playlist_id = playlistId,
            program_id = programId,
            template_id = templateId,
            play_at = now,
            ended_at = null,
            duration = duration,
            play_status = "started",
            screen_mode = "single",
            created_at = now,
            play_count = 0,
        )

        try {
            val logId = dao.insertLog(newLog)

            // A second start under the same key before its end overwrites the earlier id, and that
            // earlier row is then never closed through this map.
            logIdMap[logKey] = logId.toInt()

            Log.d( TAG, "Logged playback start: $logKey -> $logId" )

        } catch (e: Exception) {
            Log.e( TAG, "Failed to log playback start", e )
        }
    }

    /**
     * Sets the end time, the completed status and a play count of 1 on the row opened under the
     * same key; it does nothing if no start was recorded.
     */
    suspend fun logPlaybackEnd(playable: Playable) {
        val logKey = generateLogKey(playable)
        val logId = logIdMap[logKey] ?: return

        try {
            val endTime = System.currentTimeMillis()

            dao.updateEndInfo( logId, endTime, "completed" )
            dao.setPlayCountToOne( logId )

            // The key is removed only after both updates succeed, so a failed update leaves it in
            // the map, and only while it holds this log's id, not that of a newer start of the same item.
            logIdMap.remove(logKey, logId)

            Log.d( TAG, "Logged playback end: $logKey -> $logId" )

        } catch (e: Exception) {
            Log.e( TAG, "Failed to log playback end", e )
        }
    }

    /**
     * For example, a program item with id 12 on the main display gives program_12_main; a null id
     * shows up as null in the key, and items matching no check use their own id.
     */
    private fun generateLogKey(playable: Playable): String {

        val displaySuffix = when (displayType) {
            DisplayType.MAIN -> "_main"
            DisplayType.SECONDARY -> "_secondary"
        }

         return if( playable.isFromProgram() ) {
            "program_${playable.getProgramId()}" + displaySuffix
        } else if( playable.isDirectContent() ) {
            "content_${playable.contentItem?.content_id}" + displaySuffix
        }  else if( playable.isDirectTemplate() ) {
             "template_${playable.templateLayout?.templateId}" + displaySuffix
         } else if( playable.isDirectPlaylist() ) {
             "playlist_${playable.contentItem?.playlist_id}" + displaySuffix
         } else {
            "unknown_${playable.id}" + displaySuffix
        }

    }

    /**
     * The delay comes before each upload, so the first upload runs 30 minutes after construction.
     */
    private fun startPeriodicUpload() {
        uploadJob = scope.launch {
            while (isActive) {
                delay(UPLOAD_INTERVAL)
                uploadPendingLogs()
            }
        }
    }

    /**
     * The catch makes a failed pass return normally, so the periodic loop keeps running.
     */
    private suspend fun uploadPendingLogs() {
        try {
            val totalCount = dao.getCompletedLogCount()
            if (totalCount == 0) return

            Log.d(TAG, "Starting batch upload of $totalCount completed playback logs")

            val serial_no = getSerialNumber(context)

            // For example, 250 completed rows give offsets 0, 100 and 200, which the log numbers
            // as batches 1 to 3, with a one-second pause after each.
            var offset = 0
            var successCount = 0
            var errorCount = 0

            while (offset < totalCount) {
                val batch = dao.getCompletedLogsBatch(BATCH_SIZE, offset)

                if (batch.isEmpty()) break

                Log.d(TAG, "Processing batch ${(offset / BATCH_SIZE) + 1}: ${batch.size} logs")

                // Stored epoch milliseconds become offset strings, and a null start or end time
                // stays null.
                val logEvents = batch.map { rawLog ->
                    PlaybackLogEvent(
                        "abc123",
                        content_id = rawLog.content_id,
                        program_id = rawLog.program_id,
                        playlist_id = rawLog.playlist_id,
                        template_id = rawLog.template_id,
                        total_duration = rawLog.duration,
                        played_at = rawLog.play_at?.let { Date(it).toIsoString() },
                        ended_at = rawLog.ended_at?.let { Date(it).toIsoString() },
                        play_status = rawLog.play_status,
                        screen_mode = rawLog.screen_mode,
                        created_at = Date(rawLog.created_at).toIsoString(),
                        play_count = rawLog.play_count
                    )
                }

                val repository = PlaybackRepository()
                val result = uploadBatchWithRetry(repository, serial_no, logEvents, batch)

                if (result.isSuccess) {
                    successCount++
                    Log.d(TAG, "Successfully uploaded batch ${(offset / BATCH_SIZE) + 1}")
                } else {
                    errorCount++
                    Log.e(TAG, "Failed to upload batch ${(offset / BATCH_SIZE) + 1}: ${result.exceptionOrNull()?.message}")
                }

                // The offset moves on by BATCH_SIZE whether or not the batch uploaded.
                offset += BATCH_SIZE

                // Pause between batches
                delay(1000)
            }

            Log.d(TAG, "Batch upload completed: $successCount successful, $errorCount failed")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to upload playback logs in batches", e)
        }
    }

    /**
     * Makes up to MAX_RETRY_ATTEMPTS tries; the first success deletes exactly this batch's rows,
     * and after the last miss the last recorded error is returned as a failure.
     */
    private suspend fun uploadBatchWithRetry(
        repository: PlaybackRepository,
        serial_no: String,
        logEvents: List<PlaybackLogEvent>,
        batch: List<PlaybackRawLog>
    ): Result<Unit> {
        var lastException: Exception? = null

        repeat(MAX_RETRY_ATTEMPTS) { attempt ->
            try {
                val result = repository.uploadPlaybackLogs(serial_no, logEvents)

                if (result.isSuccess) {
                    // Upload successful, delete the uploaded logs
                    val uploadedIds = batch.map { it.playback_raw_log_id }
                    dao.deleteLogsByIds(uploadedIds)
                    // Because repeat is inline, this returns from uploadBatchWithRetry itself.
                    return result
                } else {
                    // A failure whose cause is not an Exception keeps the previous value; if none
                    // was ever set, the generic exception below is used.
                    lastException = result.exceptionOrNull() as? Exception
                }
            } catch (e: Exception) {
                lastException = e
            }

            // Warns only after the first two attempts, since no retry follows the last one.
            if (attempt < MAX_RETRY_ATTEMPTS - 1) {
                Log.w(TAG, "Retry attempt ${attempt + 1} for batch upload")
            }
        }

        return Result.failure(lastException ?: Exception("Max retry attempts exceeded"))
    }

    /**
     * Uses the device serial when it is not blank, trimmed so that ' AB12 ' becomes AB12;
     * otherwise, or if reading it throws, it uses ANDROID_ID.
     */
    private fun getSerialNumber(context: Context): String {
        return try {
            Device.getSerialNumber(context)?.takeIf { it.isNotBlank() }?.trim()
                ?: Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        }
    }

         /**
          * Returns at once and clears in the background; the map is emptied only after the
          * database delete succeeds, and after cleanup the cancelled scope runs nothing.
          */
         fun clearAllLogs() {
         scope.launch(Dispatchers.IO) {
             try {
                 // Clear all logs from database
                 dao.clearAllLogs()

                 // Clear in-memory tracking map
                 logIdMap.clear()

                 Log.d(TAG, "All playback raw logs cleared from database")

             } catch (e: Exception) {
                 Log.e(TAG, "Error clearing playback raw logs", e)
             }
         }
     }

    /**
     * Only the companion cleanup also drops the singleton reference to this manager.
     */
    fun cleanup() {
        uploadJob?.cancel()
        scope.cancel()
    }

    companion object {
        @Volatile
        private var MAIN_INSTANCE: PlaybackLoggingManager? = null

        @Volatile
        private var SECONDARY_INSTANCE: PlaybackLoggingManager? = null

        private const val TAG = "PlaybackLoggingManager"

        private const val UPLOAD_INTERVAL = 30 * 60 * 1000L

        private const val BATCH_SIZE = 100
        private const val MAX_RETRY_ATTEMPTS = 3

        /**
         * Double-checked creation for each display type, with both types sharing the companion as
         * the lock; the application context is stored, not the caller's.
         */
        fun getInstance(context: Context, displayType: DisplayType ): PlaybackLoggingManager {

            return when (displayType) {
                DisplayType.MAIN -> {
                    MAIN_INSTANCE ?: synchronized(this) {
                        MAIN_INSTANCE ?: PlaybackLoggingManager(
                            context.applicationContext,
                            displayType
                        ).also { MAIN_INSTANCE = it }
                    }
                }
                DisplayType.SECONDARY -> {
                    SECONDARY_INSTANCE ?: synchronized(this) {
                        SECONDARY_INSTANCE ?: PlaybackLoggingManager(
                            context.applicationContext,
                            displayType
                        ).also { SECONDARY_INSTANCE = it }
                    }
                }
            }
        }

        // Clean up both instances
        fun cleanup() {
            // Dropping both references makes the next getInstance build a fresh manager with a new
            // scope and a new upload loop.
            MAIN_INSTANCE?.cleanup()
            SECONDARY_INSTANCE?.cleanup()
            MAIN_INSTANCE = null
            SECONDARY_INSTANCE = null
        }

    }
}
