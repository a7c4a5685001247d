/*
 * Contract for engines that play one Playable at a time with completion, failure and ready
 * callbacks, plus position, seek and rate control whose results show whether each call applied.
 */
package me.selvenia.nsignage.manager.playback

import me.selvenia.nsignage.model.data.Playable

interface PlaybackEngine {
    fun playSimpleContent(
        playable: Playable,
        startPositionMs: Long,
        imageDurationMs: Long,
        onCompleted: () -> Unit,
        onFailure: (String) -> Unit,
        onReady: () -> Unit
    )

    fun stop()
    fun release()

    val currentPositionMs: Long?
    fun seekTo(positionMs: Long): Boolean
    fun setPlaybackRate(rate: Float): Boolean
    fun resetPlaybackRate()
    fun resumePlayback()
}
