/*
 * Checks that VolumeControlManager maps a percentage onto Robolectric's music-stream volume,
 * clamps values above 100 and mutes at 0. It also checks that WebSocketManager's private
 * handleMessage passes a numeric volume to onVolumeChange.
 */
package me.selvenia.nsignage.manager.rms

import android.content.Context
import android.media.AudioManager
import me.selvenia.nsignage.manager.websocket.WebSocketManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VolumeControlManagerTest {
    @Test
    fun volumePercentMapsOntoTheMusicStreamAndZeroMutes() {
        val context = RuntimeEnvironment.getApplication()
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val manager = VolumeControlManager.getInstance(context)
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

        assertTrue(manager.setVolume(50).isSuccess)
        // 50 % must land on round(max × 0.5); for example, a maximum of 15 gives 7.5, which rounds
        // to 8.
        assertEquals(Math.round(max * 0.5).toInt(), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC))

        // 150 % must clamp to the stream maximum.
        manager.setVolume(150)
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        // 0 % must mute the stream and leave no volume_snapshot_percent in device_prefs.
        manager.setVolume(0)
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        assertFalse(context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE).contains("volume_snapshot_percent"))
    }

    @Test
    fun numericVolumeOfAWebSocketRequestIsAccepted() {
        val manager = WebSocketManager.getInstance(RuntimeEnvironment.getApplication())
        var volume: Int? = null
        manager.onVolumeChange = { volume = it }
        // Reflection calls handleMessage directly with a raw JSON message, so no socket is needed.
        // The volume arrives as a JSON number, not a string.
        WebSocketManager::class.java.getDeclaredMethod("handleMessage", String::class.java).apply { isAccessible = true }
            .invoke(manager, """{"event":"device.volume.change.request","data":{"volume":50}}""")
        assertEquals(50, volume)
    }
}
