package me.selvenia.nsignage.manager.logging

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import me.selvenia.nsignage.database.AppDatabase
import me.selvenia.nsignage.database.DeviceLogDao
import me.selvenia.nsignage.database.PlaybackRawLogDao

/**
 * Manager responsible for automatically cleaning up expired logs
 *
 * Features:
 * - Cleans up device logs older than 30 days
 * - Cleans up playback logs older than 45 days
 * - Periodic cleanup execution (every 24 hours)
 */
class LogRetentionManager private constructor(private val context: Context) {
    
    private val database = AppDatabase.getDatabase(context)
    private val deviceLogDao = database.deviceLogDao()
    private val playbackLogDao = database.playbackLogDao()
    
    // Coroutine management
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var cleanupJob: Job? = null
    
    init {
        // Obtaining the instance is enough to schedule cleanup; no separate start call exists.
        startPeriodicCleanup()
    }
    
    /**
     * Start periodic cleanup (executed every 24 hours)
     */
    private fun startPeriodicCleanup() {
        cleanupJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first cleanup runs 24 hours after construction,
                // not at startup; call performImmediateCleanup for an earlier run.
                delay(CLEANUP_INTERVAL)
                performRetentionCleanup()
            }
        }
    }
    
    /**
     * Execute retention policy cleanup
     */
    private suspend fun performRetentionCleanup() {
        // Catching here keeps one failed run from ending the periodic loop; a device log failure
        // also skips the playback deletion for that run.
        try {
            val currentTime = System.currentTimeMillis()
            
            // Calculate cutoff time for device logs (30 days ago)
            val deviceLogCutoff = currentTime - TimeUnit.DAYS.toMillis(DEVICE_LOG_RETENTION_DAYS)
            
            // Calculate cutoff time for playback logs (45 days ago)
            val playbackLogCutoff = currentTime - TimeUnit.DAYS.toMillis(PLAYBACK_LOG_RETENTION_DAYS)
            
            // Delete expired device logs
            val deletedDeviceLogs = deviceLogDao.deleteExpiredLogs(deviceLogCutoff)
            Log.d(TAG, "Deleted $deletedDeviceLogs expired device logs (older than $DEVICE_LOG_RETENTION_DAYS days)")
            
            // Delete expired playback logs
            val deletedPlaybackLogs = playbackLogDao.deleteExpiredLogs(playbackLogCutoff)
            Log.d(TAG, "Deleted $deletedPlaybackLogs expired playback logs (older than $PLAYBACK_LOG_RETENTION_DAYS days)")
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to perform retention cleanup", e)
        }
    }
    
    /**
     * Manually execute cleanup immediately
     */
    suspend fun performImmediateCleanup() {
        performRetentionCleanup()
    }
    
    /**
     * Stop cleanup and release resources
     */
    fun cleanup() {
        cleanupJob?.cancel()
        // Cancelling the scope is final; this instance never restarts its loop.
        scope.cancel()
    }
    
    companion object {
        private const val TAG = "LogRetentionManager"
        
        // Singleton instance
        @Volatile
        private var INSTANCE: LogRetentionManager? = null
        
        /**
         * Obtain singleton instance
         */
        fun getInstance(context: Context): LogRetentionManager {
            return INSTANCE ?: synchronized(this) {
                // The application context is stored so the singleton holds no Activity; after the
                // first call, the context argument is ignored.
                INSTANCE ?: LogRetentionManager(context.applicationContext).also { INSTANCE = it }
            }
        }
        
        // Retention periods (days)
        private const val DEVICE_LOG_RETENTION_DAYS = 30L
        /**
         * Example: 45 days is 3,888,000,000 ms subtracted from the current time.
         */
        private const val PLAYBACK_LOG_RETENTION_DAYS = 45L
        
        // Cleanup interval (milliseconds) - Every 24 hours
        private const val CLEANUP_INTERVAL = 24 * 60 * 60 * 1000L // 24 hours
    }
}
