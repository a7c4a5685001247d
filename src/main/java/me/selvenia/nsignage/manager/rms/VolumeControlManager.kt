/*
 * Applies a percentage volume to the music stream and reports the outcome as a Result instead of
 * throwing. Zero mutes the stream. Any other value is mapped onto the stream's index scale, and
 * the requested percentage is stored in device_prefs together with the index the stream then
 * reports. Muting clears that stored pair. Every call, whether it succeeds or fails, also launches
 * a background logging event tagged with the serial number read from the same preferences.
 */
package me.selvenia.nsignage.manager.rms

import android.content.Context
import android.media.AudioManager
import android.util.Log
import kotlin.math.roundToInt
import me.selvenia.nsignage.manager.logging.DeviceLoggingManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VolumeControlManager private constructor(private val context: Context) {
    
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val deviceLoggingManager = DeviceLoggingManager.getInstance(context)
    
    companion object {
        private const val TAG = "VolumeControlManager"

        // Snapshot of the latest non-zero volume
        private const val PREF_VOLUME_SNAPSHOT_PERCENT = "volume_snapshot_percent"
        private const val PREF_VOLUME_SNAPSHOT_STREAM_INDEX = "volume_snapshot_stream_index"
        
        @Volatile
        private var INSTANCE: VolumeControlManager? = null
        
        // Double-checked locking. The volatile read skips the lock once an instance exists, and
        // the second check inside the lock stops two racing threads from building two instances.
        // Only the application context is kept.
        fun getInstance(context: Context): VolumeControlManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: VolumeControlManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
    
    /**
     * Only exactly zero mutes. Negative values and values above 100 go through the index mapping,
     * which clamps the result to 0..max. Exceptions from the audio or preference calls become
     * Result.failure after an error event is queued.
     */
    fun setVolume(volumePercent: Int): Result<Unit> {
        return try {
            val prefs = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
            if (volumePercent == 0) {
                // MUTE the music stream
                audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_MUTE,
                    AudioManager.FLAG_SHOW_UI
                )
                // Clear the stored snapshot on mute
                prefs.edit()
                    .remove(PREF_VOLUME_SNAPSHOT_PERCENT)
                    .remove(PREF_VOLUME_SNAPSHOT_STREAM_INDEX)
                    .apply()
                Log.d(TAG, "Volume muted")
            } else {
                // Non-zero: map the percentage onto the stream's index range
                val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                // Example: with max 15, a request of 50% gives 7.5, which rounds to index 8. A
                // request of 120% gives 18, which is clamped to 15.
                val targetIndex = (max * volumePercent / 100.0)
                    .roundToInt()
                    .coerceIn(0, max)
                // Unmute first
                audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_UNMUTE,
                    AudioManager.FLAG_SHOW_UI
                )
                // Then set exact volume
                audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    targetIndex,
                    AudioManager.FLAG_SHOW_UI
                )
                // The index is read back instead of reusing targetIndex, so the snapshot records
                // what the stream holds after the set.
                val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                // Persist a single snapshot pair
                prefs.edit()
                    .putInt(PREF_VOLUME_SNAPSHOT_PERCENT, volumePercent.coerceIn(0, 100))
                    .putInt(PREF_VOLUME_SNAPSHOT_STREAM_INDEX, currentVolume)
                    .apply()
                Log.d(TAG, "Volume set to ${volumePercent}% (target: $targetIndex/${max})")
            }
            
            // Log volume change
            CoroutineScope(Dispatchers.IO).launch {
                deviceLoggingManager.logEvent(
                    serialNumber = getSerialNumber(),
                    eventType = "VOLUME_CHANGE",
                    eventCategory = "AUDIO",
                    eventDescription = "Volume changed to ${volumePercent}%",
                    severityLevel = "INFO"
                )
            }
            
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Error processing volume change request", e)
            
            // Log error
            CoroutineScope(Dispatchers.IO).launch {
                deviceLoggingManager.logEvent(
                    serialNumber = getSerialNumber(),
                    eventType = "VOLUME_CHANGE_ERROR",
                    eventCategory = "AUDIO",
                    eventDescription = "Failed to change volume to ${volumePercent}% - Error: ${e.message}",
                    severityLevel = "ERROR"
                )
            }
            
            Result.failure(e)
        }
    }
    
    
    /**
     * A missing serial_no or any exception while reading it gives an empty string, so this lookup
     * never throws.
     */
    private fun getSerialNumber(): String {
        return try {
            val prefs = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
            prefs.getString("serial_no", "") ?: ""
        } catch (e: Exception) {
            ""
        }
    }
}
