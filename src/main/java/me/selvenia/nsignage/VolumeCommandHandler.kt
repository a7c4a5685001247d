/*
 * Applies a server volume command and reports the result back through sendVolumeCommandCallback.
 */
package me.selvenia.nsignage

import me.selvenia.nsignage.model.data.VolumeCommandRequest

/**
 * Handle volume control commands from server
 */
internal suspend fun NSignageApplication.handleVolumeCommand(command: VolumeCommandRequest) {
    // A null manager yields a failure result, so a callback is still sent.
    val result = volumeControlManager?.setVolume(command.volume)
        ?: Result.failure(Exception("Volume control manager not initialized"))

    sendVolumeCommandCallback(command, result)
}
