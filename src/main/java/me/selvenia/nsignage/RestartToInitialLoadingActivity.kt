package me.selvenia.nsignage

import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.delay
import me.selvenia.nsignage.model.data.DisplayType
import me.selvenia.nsignage.model.data.Playable
import me.selvenia.nsignage.model.data.PlayableType
import me.selvenia.nsignage.view.InitialLoadingActivity

/**
 * Restart the application from InitialLoadingActivity
 */
suspend fun NSignageApplication.restartToInitialLoadingActivity(reason: String) {
    try {
        Log.d("NSignageApplication", "Restarting to InitialLoadingActivity due to: $reason")
        
        // Stop playable is built but not dispatched anywhere
        Playable(
            id = "stop_$reason",
            displayType = DisplayType.MAIN,
            duration = 0,
            interval = 0,
            playableType = PlayableType.SIMPLE_CONTENT,
            programId = 0,
            programType = "stop"
        )
        // Display cleanup runs first, so for display_off mirror mode is set up on a freshly
        // cleaned manager.
        deviceDisplayManager?.cleanup()
        
        // Force device into mirror mode when turning off display
        if (reason == "display_off") {
            deviceDisplayManager?.setupMirrorMode()
            Log.d("NSignageApplication", "Forced mirror mode for display off")
        }
        
        val prefs = this.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
        if (reason == "content_change") {
            // For content changes, force a content refresh
            prefs.edit().putBoolean("force_content_refresh", true).commit()
        } else {
            // Reset for every other reason so a true value left by an earlier content change is
            // not reused.
            prefs.edit().putBoolean("force_content_refresh", false).commit()
        }
        
        // Mark sleep mode when the display is turned off
        if (reason == "display_off") {
            // Nothing in this function clears it, so it stays true through later restarts for
            // other reasons.
            prefs.edit().putBoolean("display_off_sleep_mode", true).commit()
        }
        
        // Small delay before navigating
        delay(100)
        
        // Navigate to InitialLoadingActivity
        val intent = Intent(this, InitialLoadingActivity::class.java).apply {
            // NEW_TASK lets an activity start from this non-activity context; CLEAR_TASK drops
            // existing activities, leaving InitialLoadingActivity alone.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or 
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        this.startActivity(intent)
        
    } catch (e: Exception) {
        // Any failure is only logged, so the caller cannot tell whether the restart happened.
        Log.e("NSignageApplication", "Error restarting to InitialLoadingActivity", e)
    }
}
