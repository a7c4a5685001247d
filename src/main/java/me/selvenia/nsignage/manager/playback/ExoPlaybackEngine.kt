/*
 * Plays one cached video or image at a time through a single ExoPlayer attached to the given
 * PlayerView, hiding the other views while it plays. playSimpleContent stores the caller's
 * callbacks and resets the ready flag, then a coroutine asks FileManager for the cached path,
 * builds the MediaItem, prepares and starts the player. The player listener then reports the first
 * ready state, the end of playback or an error through the stored callbacks. The video flag set in
 * that coroutine gates position, seek and rate calls. release ends the engine, since the player is
 * freed there.
 */
package me.selvenia.nsignage.manager.playback

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.VideoView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.selvenia.nsignage.manager.content.FileManager
import me.selvenia.nsignage.model.data.Playable

class ExoPlaybackEngine(
    context: Context,
    private val scope: CoroutineScope,
    val fileManager: FileManager,
    private val playerView: PlayerView,
    private val templateContainer: View,
    private val videoView: VideoView? = null,
    private val imageView: ImageView? = null,
) : PlaybackEngine {

    companion object {
        private const val TAG = "ExoPlaybackEngine"
    }

    /**
     * Built once per engine and reused for every item; only release() frees it.
     */
    val exoPlayer: ExoPlayer = ExoPlayer.Builder(context).build()

    /**
     * These three callbacks are replaced on each accepted playSimpleContent call, so listener
     * events reach only the latest caller.
     */
    private var onCompletedCallback: (() -> Unit)? = null
    private var onFailureCallback: ((String) -> Unit)? = null
    private var onReadyCallback: (() -> Unit)? = null
    /**
     * Keeps onReady to one call per item, because STATE_READY can be entered again, for example
     * after a seek or rebuffering.
     */
    private var hasReadyDispatched = false

    /**
     * Null for images or if the player throws; a negative player position is reported as 0.
     */
    override val currentPositionMs: Long?
        get() = if (currentMediaIsVideo) {
            try { exoPlayer.currentPosition.coerceAtLeast(0L) } catch (e: Exception) { null }
        } else {
            null
        }

    override fun seekTo(positionMs: Long): Boolean {
        // Images have no seekable timeline here, so the call reports false and does nothing.
        if (!currentMediaIsVideo) return false

        return try {
            exoPlayer.seekTo(positionMs.coerceAtLeast(0L))
            true
        } catch (e: Exception) {
            false
        }
    }

    override fun setPlaybackRate(rate: Float): Boolean {
        if (!currentMediaIsVideo) return false

        return try {
            // Limits changes to within 5% of normal speed, for example 1.2 becomes 1.05 and 0.5
            // becomes 0.95.
            val safeRate = rate.coerceIn(0.95f, 1.05f)

            exoPlayer.playbackParameters = PlaybackParameters(safeRate)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Unlike setPlaybackRate, this applies whatever the media type is; any exception is ignored.
     */
    override fun resetPlaybackRate() {
        try {
            exoPlayer.playbackParameters = PlaybackParameters(1f)
        } catch (e: Exception) {
        }
    }

    override fun resumePlayback() {
        try {
            exoPlayer.playWhenReady = true
        } catch (e: Exception) {
        }
    }

    /**
     * Written inside the playSimpleContent coroutine, so until that coroutine runs it still
     * describes the previous item.
     */
    private var currentMediaIsVideo = false

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // READY
            if (playbackState == Player.STATE_READY && !hasReadyDispatched) {
                Log.d(TAG, "ExoPlayer ready")
                hasReadyDispatched = true
                onReadyCallback?.invoke()
            }

            // ENDED
            if (playbackState == Player.STATE_ENDED) {
                Log.d(TAG, "ExoPlayer playback ended")
                onCompletedCallback?.invoke()
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            Log.e(TAG, "ExoPlayer error: code=${error.errorCode}, message=${error.message}")
            // Clears FileManager's active video file, then reports a failure string in the form
            // exo_player_error:<code>:<message>.
            fileManager.setActiveVideoFile(null)
            onFailureCallback?.invoke("exo_player_error:${error.errorCode}:${error.message}")
        }
    }

    init {
        playerView.player = exoPlayer
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        // Keeping the last frame and using a transparent shutter avoid a solid block being drawn
        // when the player is reset between items.
        playerView.setKeepContentOnPlayerReset(true)
        playerView.setShutterBackgroundColor(Color.TRANSPARENT)
        // Seeks land on the nearest sync frame, which is faster to reach but can differ from the
        // requested position.
        exoPlayer.setSeekParameters(SeekParameters.CLOSEST_SYNC)
        exoPlayer.addListener(playerListener)
    }

    override fun playSimpleContent(
        playable: Playable,
        startPositionMs: Long,
        imageDurationMs: Long,
        onCompleted: () -> Unit,
        onFailure: (String) -> Unit,
        onReady: () -> Unit
    ) {
        val contentItem = playable.contentItem
        // Fails before the callbacks are replaced, so the previous item's callbacks stay
        // registered.
        if (contentItem == null) {
            Log.e(TAG, "Playable has no content item: ${playable.id}")
            onFailure("missing_content_item")
            return
        }

        onCompletedCallback = onCompleted
        onFailureCallback = onFailure
        onReadyCallback = onReady
        // Reset before the coroutine starts, so the new item's first READY state fires onReady.
        hasReadyDispatched = false

        // Сбрасываем UI
        playerView.visibility = View.VISIBLE
        videoView?.visibility = View.GONE
        imageView?.visibility = View.GONE
        templateContainer.visibility = View.GONE
        imageView?.removeCallbacks(null)

        // Cache lookups run here, and failures inside call the onFailure parameter directly; the
        // player is left untouched on those paths.
        scope.launch {
            val mediaType = contentItem.media_type
            Log.d(TAG, "Starting playback for ${contentItem.file_name}, mediaType=$mediaType, startPositionMs=$startPositionMs")
            val mediaItem = when {
                mediaType.startsWith("video/") -> {
                    currentMediaIsVideo = true
                    val cachedVideoPath = fileManager.getCachedVideoPath(
                        contentItem.file_name,
                        contentItem.check_sum,
                        contentItem.checksum_algorithm
                    )

                    // A null or blank path counts as a cache miss, and the failure string carries
                    // the file name.
                    if (!cachedVideoPath.isNullOrBlank()) {
                        fileManager.setActiveVideoFile(contentItem.file_name)
                        Log.d(TAG, "Using cached video: $cachedVideoPath")
                        MediaItem.Builder()
                            .setUri(Uri.fromFile(File(cachedVideoPath)))
                            .build()
                    } else {
                        Log.e(TAG, "Missing video cache for ${contentItem.file_name}")
                        onFailure("missing_or_invalid_video_cache:${contentItem.file_name}")
                        return@launch
                    }
                }
                mediaType.startsWith("image/") -> {
                    currentMediaIsVideo = false
                    fileManager.setActiveVideoFile(null)
                    val cachedImagePath = fileManager.getCachedImagePath(
                        contentItem.file_name,
                        contentItem.check_sum,
                        contentItem.checksum_algorithm
                    )
                    if (!cachedImagePath.isNullOrBlank()) {
                        Log.d(TAG, "Using cached image: $cachedImagePath, duration=$imageDurationMs")
                        // The player shows the image for imageDurationMs and then reaches
                        // STATE_ENDED, which fires onCompleted.
                        MediaItem.Builder()
                            .setUri(Uri.fromFile(File(cachedImagePath)))
                            .setImageDurationMs(imageDurationMs)
                            .build()
                    } else {
                        Log.e(TAG, "Missing image cache for ${contentItem.file_name}")
                        onFailure("missing_or_invalid_image_cache:${contentItem.file_name}")
                        return@launch
                    }
                }
                else -> {
                    currentMediaIsVideo = false
                    fileManager.setActiveVideoFile(null)
                    Log.e(TAG, "Unknown media type for ${contentItem.file_name}: $mediaType")
                    onFailure("unknown_media_type:${contentItem.file_name}")
                    return@launch
                }
            }

            exoPlayer.setMediaItem(mediaItem)
            exoPlayer.prepare()

            // Zero or negative start positions play from the beginning; positive ones seek for
            // images as well as videos.
            if (startPositionMs > 0) {
                exoPlayer.seekTo(startPositionMs)
            }

            exoPlayer.playWhenReady = true
        }
    }

    /**
     * Pauses rather than stopping the player, so the prepared item stays loaded; the speed goes
     * back to normal.
     */
    override fun stop() {
        currentMediaIsVideo = false
        fileManager.setActiveVideoFile(null)
        imageView?.removeCallbacks(null)
        exoPlayer.playbackParameters = PlaybackParameters(1f)
        exoPlayer.pause()
    }

    override fun release() {
        currentMediaIsVideo = false
        fileManager.setActiveVideoFile(null)
        // The listener is removed before the player is freed, so no callback runs during or after
        // the release.
        exoPlayer.removeListener(playerListener)
        exoPlayer.release()
        playerView.player = null
    }
}
