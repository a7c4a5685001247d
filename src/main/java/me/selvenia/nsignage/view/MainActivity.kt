/*
 * Each start asks WallClockPlaylistScheduler which item, offset and remaining time the NTP-based
 * clock falls in. advanceRunnable is then posted on a main-thread handler for when that slot ends.
 * Content updates, engine completion, failures, slot ends and the sync handler's next-item request
 * all go through startWallClockPlayback. The sync handler's start request calls playAt directly.
 * playAt clears the previous item and hands the new one to ExoPlaybackEngine or the template
 * renderer. isStopped and the handler purge in onDestroy stop queued work from starting anything
 * after destruction.
 */
package me.selvenia.nsignage.view

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import me.selvenia.nsignage.NSignageApplication
import me.selvenia.nsignage.databinding.ActivityMainBinding
import me.selvenia.nsignage.manager.content.FileManager
import me.selvenia.nsignage.manager.content.PlayableListManager
import me.selvenia.nsignage.manager.content.TemplateLayoutRenderer
import me.selvenia.nsignage.manager.device.DevicePairingManager
import me.selvenia.nsignage.manager.logging.PlaybackLoggingManager
import me.selvenia.nsignage.manager.playback.ExoPlaybackEngine
import me.selvenia.nsignage.manager.sync.PlayableSyncHandler
import me.selvenia.nsignage.manager.sync.ZoneSyncManager
import me.selvenia.nsignage.manager.time.NtpClock
import me.selvenia.nsignage.manager.time.NtpSyncManager
import me.selvenia.nsignage.manager.time.WallClockPlaylistScheduler
import me.selvenia.nsignage.model.data.DisplayType
import me.selvenia.nsignage.model.data.Playable
import me.selvenia.nsignage.model.data.PlayableType

/**
 * The main player screen. It plays the main-display playables of PlayableListManager in
 * wall-clock order, as SecondaryDisplayPresentation plays the secondary ones, and joins the zone
 * sync of the device's group.
 */
class MainActivity : AppCompatActivity() {

    private val TAG = "MainActivity"

    private lateinit var binding: ActivityMainBinding
    private lateinit var playableListManager: PlayableListManager
    private lateinit var templateRenderer: TemplateLayoutRenderer
    private lateinit var playbackLoggingManager: PlaybackLoggingManager
    private lateinit var playbackEngine: ExoPlaybackEngine

    private var playables = listOf<Playable>()
    /**
     * Index of the item on screen. applyPlaybackAfterContentUpdate keeps it below playables.size,
     * and the end log and failure handling read it.
     */
    private var currentPlayableIndex = 0
    /**
     * Ids that failed since the last non-failure start, ready callback or backoff; its size is
     * compared with playables.size to tell when all have failed.
     */
    private val failedInCycle = mutableSetOf<String>()
    /**
     * Set only in onDestroy. Starts and delayed posts check it, so nothing plays after
     * destruction.
     */
    private var isStopped = false

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Fires when the slot ends: it logs the end of the item that was playing, then plans again
     * from the clock.
     */
    private val advanceRunnable = Runnable { logCurrentPlaybackEnd(); startWallClockPlayback("wallclock_advance") }
    private val clock by lazy { NtpClock.getInstance(this) }
    private val scheduler = WallClockPlaylistScheduler()
    private var syncHandler: PlayableSyncHandler? = null

    /**
     * Kept in a field so that onDestroy can remove the same lambda. runOnUiThread runs the reload
     * on the UI thread, whichever thread calls it.
     */
    private val playableListChangeListener = { runOnUiThread { applyPlaybackAfterContentUpdate() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        playableListManager = PlayableListManager.getInstance(this)
        templateRenderer = TemplateLayoutRenderer.getInstance(this)
        playbackLoggingManager = PlaybackLoggingManager.getInstance(this, DisplayType.MAIN)
        playbackEngine = ExoPlaybackEngine(
            context = this,
            scope = lifecycleScope,
            fileManager = FileManager.getInstance(this),
            playerView = binding.exoplayerView,
            templateContainer = binding.templateContainer,
            videoView = binding.playerView,
            imageView = binding.imageView
        )
        playableListManager.setOnPlayableListChangedListener(playableListChangeListener)
        // Runs before the first playback so that syncHandler is already set when
        // startWallClockPlayback checks for a video-wall master.
        startZoneSync()
        // Posted so the first load runs after onCreate has set up the view hierarchy; isStopped
        // skips it if the activity is destroyed first.
        binding.root.post { if (!isStopped) applyPlaybackAfterContentUpdate() }
    }

    override fun onResume() {
        super.onResume()
        (application as NSignageApplication).setCurrentActivity(this)
    }

    override fun onPause() {
        (application as NSignageApplication).clearCurrentActivityIf(this)
        super.onPause()
    }

    /** Reloads the main playables after a content update and restarts playback on them. */
    fun applyPlaybackAfterContentUpdate() {
        playables = playableListManager.getMainDisplayPlayables()
        // If the new list is shorter, e.g. index 4 with 3 items, the index resets to 0 so that
        // getOrNull lookups find a real item.
        if (currentPlayableIndex >= playables.size) currentPlayableIndex = 0
        hideContentUpdateSpinner()
        if (playables.isEmpty()) {
            Log.w(TAG, "No main playable available")
            // startWallClockPlayback would return at once on an empty list, so the old content is
            // cleared here instead.
            cleanupCurrentContent()
            return
        }
        startWallClockPlayback("content_refresh")
    }

    fun showContentUpdateSpinner() = runOnUiThread { binding.contentUpdateProgressBar.visibility = View.VISIBLE }

    fun hideContentUpdateSpinner() = runOnUiThread { binding.contentUpdateProgressBar.visibility = View.GONE }

    private fun startWallClockPlayback(reason: String) {
        if (isStopped || playables.isEmpty()) return
        // Drops any pending advance so that a restart does not leave the old slot timer running
        // beside the new one.
        handler.removeCallbacks(advanceRunnable)
        // A null plan leaves the current content as it is and schedules no advance.
        val plan = scheduler.planNow(playables, clock.nowMs()) ?: return
        // A restart after a failure keeps the failed ids so handlePlayableFailure can count them;
        // any other reason starts a fresh cycle.
        if (reason != "failure") failedInCycle.clear()
        // A video-wall master starts the item through onMasterNextPlayable, at the time it broadcasts.
        val videoWallMaster = syncHandler != null && ZoneSyncManager.getInstance(this).run { isMaster() && isVideoWallZone() }
        if (!videoWallMaster) playAt(plan.index, plan.offsetInItemMs, plan.remainingInItemMs)
        syncHandler?.onMasterNextPlayable(plan.index, playables[plan.index].id)
        // coerceAtLeast keeps the delay at 1 ms or more, so a zero or negative remainder such as
        // -5 still gives a short positive delay.
        handler.postDelayed(advanceRunnable, plan.remainingInItemMs.coerceAtLeast(1L))
    }

    private fun playAt(index: Int, offsetMs: Long, remainingMs: Long) {
        // An index outside the list does nothing, such as a sync request for an item this device
        // no longer has.
        val playable = playables.getOrNull(index) ?: return
        currentPlayableIndex = index
        syncHandler?.updatePlayableIndex(index)
        // Stops the engine and clears the template so the previous item's video or template does
        // not remain under the new one.
        cleanupCurrentContent()
        Log.d(TAG, "Displaying playable at index $index, type: ${playable.playableType}, id: ${playable.id}")
        val deviceId = getSharedPreferences("device_prefs", Context.MODE_PRIVATE).getInt("device_id", 0)
        lifecycleScope.launch { playbackLoggingManager.logPlaybackStart(playable, deviceId) }

        when (playable.playableType) {
            PlayableType.SIMPLE_CONTENT -> playbackEngine.playSimpleContent(
                playable = playable,
                startPositionMs = if (playable.contentItem?.media_type.orEmpty().startsWith("video/")) offsetMs else 0L,
                imageDurationMs = remainingMs.coerceAtLeast(1L),
                onCompleted = { logCurrentPlaybackEnd(); startWallClockPlayback("engine_completed") },
                onFailure = { reason -> handlePlayableFailure(reason) },
                onReady = { failedInCycle.clear(); markPlaybackPlaying() }
            )
            // Template items get no completion or failure callback, so their slot ends only
            // through advanceRunnable.
            PlayableType.TEMPLATE_LAYOUT -> displayTemplateLayout(playable)
            else -> {}
        }
    }

    /** Completes the playback log of the item that ran to its end, so the log upload sends it. */
    private fun logCurrentPlaybackEnd() {
        // Reads currentPlayableIndex, so it must run before the next start changes the index.
        val ended = playables.getOrNull(currentPlayableIndex) ?: return
        lifecycleScope.launch { playbackLoggingManager.logPlaybackEnd(ended) }
    }

    private fun displayTemplateLayout(playable: Playable) {
        val templateLayout = playable.templateLayout ?: return
        binding.exoplayerView.visibility = View.GONE
        // INVISIBLE, not GONE, keeps the container in the layout while elements load; it becomes
        // visible only after all have loaded.
        binding.templateContainer.visibility = View.INVISIBLE
        // Counts onElementLoaded calls. When the count reaches the element count, e.g. the third
        // call for 3 elements, onAllLoaded is posted.
        var loaded = 0
        val onAllLoaded = {
            if (!isStopped) {
                binding.templateContainer.visibility = View.VISIBLE
                templateRenderer.startAllVideos()
                markPlaybackPlaying()
            }
        }
        templateRenderer.renderTemplateLayout(
            binding.templateContainer,
            templateLayout,
            onElementLoaded = { if (++loaded >= templateLayout.elements.size) binding.templateContainer.post(onAllLoaded) },
            loopTemplateVideos = playables.size == 1 && templateLayout.elements.any { it.mediaType.startsWith("video/") }
        )
        // With no elements, onElementLoaded is never called, so the container is shown straight
        // away.
        if (templateLayout.elements.isEmpty()) binding.templateContainer.post(onAllLoaded)
    }

    private fun handlePlayableFailure(reason: String) {
        // The wall-clock plan picks the same item again until its slot ends, so one that fails again backs off too.
        val failedAgain = playables.getOrNull(currentPlayableIndex)?.let { !failedInCycle.add(it.id) } == true
        Log.d(TAG, "PlayableSkip reason=$reason failedDistinct=${failedInCycle.size} total=${playables.size}")
        // Once every playable has failed in a row, or this one failed again, wait a second before trying again.
        if (failedAgain || failedInCycle.size >= playables.size) {
            // With 3 playables, failures of A, B and C in a row bring the size to 3 and cause the
            // 1 s pause; clearing lets the next round count from zero.
            failedInCycle.clear()
            // Removes the slot timer so that only the delayed retry restarts playback.
            handler.removeCallbacks(advanceRunnable)
            handler.postDelayed({ startWallClockPlayback("failure_cycle_reset") }, 1000L)
            return
        }
        startWallClockPlayback("failure")
    }

    private fun markPlaybackPlaying() {
        val prefs = getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
        // The stored status is trimmed and upper-cased before the compare, so " playing " also
        // matches. NtpSyncManager is told only when the status changes to PLAYING.
        if (prefs.getString("current_status", "")?.trim()?.uppercase(java.util.Locale.ROOT) == "PLAYING") return
        prefs.edit().putString("current_status", "PLAYING").apply()
        NtpSyncManager.getInstance(this).notifyPlaybackStarted()
    }

    /** Starts the zone sync of the device's group (video wall / synchronized playback), if it has one. */
    private fun startZoneSync() {
        // A null or empty group leaves syncHandler null, and playback follows the local wall-clock
        // plan alone.
        if (DevicePairingManager.getInstance(this).getDeviceGroup().isNullOrEmpty()) return
        val zoneSyncManager = ZoneSyncManager.getInstance(this)
        zoneSyncManager.start()
        syncHandler = PlayableSyncHandler(
            zoneSyncManager,
            onPlayableStartRequested = { index, _ -> playAt(index, 0L, playables.getOrNull(index)?.duration ?: 1L) },
            onNextPlayableStartRequested = { _ -> startWallClockPlayback("sync_next") },
            onSyncStartScheduled = { startTime -> Log.d(TAG, "Sync start scheduled at $startTime") },
            onSyncRequired = { masterIndex -> currentPlayableIndex = masterIndex }
        ).also { it.initialize(currentPlayableIndex) }
    }

    private fun cleanupCurrentContent() {
        playbackEngine.stop()
        templateRenderer.cleanupTemplate(binding.templateContainer)
    }

    override fun onDestroy() {
        // Set first so that callbacks already queued see it; every handler message is removed
        // next, including a pending failure retry.
        isStopped = true
        handler.removeCallbacksAndMessages(null)
        playableListManager.removeOnPlayableListChangedListener(playableListChangeListener)
        syncHandler?.cleanup()
        playbackEngine.release()
        templateRenderer.shutdown()
        (application as NSignageApplication).clearCurrentActivityIf(this)
        super.onDestroy()
    }
}
