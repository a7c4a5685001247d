/*
 * Plays the secondary display's playlist on its own screen, picking the item and the video
 * position from a network-synced wall clock rather than from local playback progress. After the
 * first load, every change goes through startWallClockPlayback. It asks the scheduler for the
 * current slot, shows that item through the playback engine or the template renderer, and posts an
 * advance runnable for the slot's end plus a drift check every 2 s. Completion callbacks, the
 * template timer, failures, drift realigns and list changes all re-enter it with a reason string.
 * The reason decides whether the current item is logged as ended and whether a lone item is only
 * resynced instead of reloaded. onStop sets isStopped and removes every pending runnable, the
 * listener and the coroutine scope.
 */
package me.selvenia.nsignage.view

import android.app.Presentation
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import me.selvenia.nsignage.databinding.SecondaryPresentationBinding
import me.selvenia.nsignage.manager.content.FileManager
import me.selvenia.nsignage.manager.content.PlayableListManager
import me.selvenia.nsignage.manager.content.TemplateLayoutRenderer
import me.selvenia.nsignage.manager.logging.DeviceLoggingManager
import me.selvenia.nsignage.manager.logging.PlaybackLoggingManager
import me.selvenia.nsignage.manager.playback.ExoPlaybackEngine
import me.selvenia.nsignage.manager.playback.PlaybackEngine
import me.selvenia.nsignage.manager.time.NtpClock
import me.selvenia.nsignage.manager.time.NtpSyncManager
import me.selvenia.nsignage.manager.time.WallClockPlaylistScheduler
import me.selvenia.nsignage.model.data.DisplayType
import me.selvenia.nsignage.model.data.Playable
import me.selvenia.nsignage.model.data.PlayableType

/**
 * A Presentation bound to one Display. Its state is not reusable after onStop, since the scope is
 * cancelled there and isStopped is never reset.
 */
class SecondaryDisplayPresentation(context: Context, display: Display) : Presentation(context, display) {

    private val TAG = "SecondaryDisplayPresentation"

    private lateinit var binding: SecondaryPresentationBinding
    /**
     * Main dispatcher with a SupervisorJob, so a failing logging coroutine does not cancel the
     * others. The scope is cancelled in onStop.
     */
    private val presentationScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private lateinit var playableListManager: PlayableListManager
    private lateinit var fileManager: FileManager
    private lateinit var templateRenderer: TemplateLayoutRenderer
    private lateinit var deviceLoggingManager: DeviceLoggingManager
    private lateinit var playbackLoggingManager: PlaybackLoggingManager
    private lateinit var playbackEngine: PlaybackEngine

    /**
     * The snapshot that the scheduler plans over. It is replaced only by loadContent and
     * refreshPlayablesList, so a list change takes effect at the next startWallClockPlayback.
     */
    private var playables = listOf<Playable>()
    /**
     * Index of the item on screen. It is set from the scheduler's plan and compared with each new
     * plan to detect a slot change.
     */
    private var currentPlayableIndex = 0

    /**
     * Ids that have failed since the last ready callback or non-failure restart.
     * handlePlayableFailure uses it to detect that every item, or the same item twice, has failed.
     */
    private val failedPlayableIdsInCycle = mutableSetOf<String>()

    /**
     * Set once in onStop. Entry points and posted work check it, so anything that runs after stop
     * does nothing.
     */
    private var isStopped = false
    private var templateTimer: Handler? = null
    /**
     * Set by the list listener. The new list is read only at the start of the next
     * startWallClockPlayback.
     */
    private var isPlayableListUpdatePending = false

    /**
     * One main-looper handler carries the slot advance, the drift loop and the failure back-off.
     * Each is removed through its own runnable reference, so clearing one leaves the others
     * queued.
     */
    private val wallClockHandler = Handler(Looper.getMainLooper())
    private var wallClockAdvanceRunnable: Runnable? = null
    private var driftCorrectionRunnable: Runnable? = null
    private val clock by lazy { NtpClock.getInstance(context) }
    private val scheduler by lazy { WallClockPlaylistScheduler() }

    /**
     * Device time of the last successful seek. Drift checks pause for 1.5 s after it, and a
     * large-drift seek needs 5 s since it.
     */
    private var lastSeekCorrectionAtMs: Long = 0
    /**
     * Counts consecutive drift checks with 800 ms or more of drift. A seek needs two in a row, so
     * a single outlier reading only waits.
     */
    private var consecutiveLargeDriftCount: Int = 0

    /**
     * Zero means no transition yet, which is logged as deltaMs=-1.
     */
    private var lastTransitionTimestampMs: Long = 0
    private var transitionSequence: Long = 0

    /**
     * The listener only flags the update and restarts with content_refresh. That reason is not
     * passive, so the current item is reloaded rather than resynced and is not logged as ended.
     */
    private val playableListChangeListener = {
        Log.d(TAG, "Secondary playable list changed, scheduling reload")
        isPlayableListUpdatePending = true
        if (isPresentationValid()) {
            startWallClockPlayback("content_refresh")
        }
    }

    companion object {
        /**
         * Drift bands: under 50 ms the rate is reset to normal, from 50 up to 800 ms the rate is
         * nudged by 2%, and at 800 ms or more a seek is used. The seek happens after two such
         * checks and at least 5 s after the last seek.
         */
        private const val DRIFT_CHECK_INTERVAL_MS = 2000L
        private const val DRIFT_SOFT_THRESHOLD_MS = 50L
        private const val DRIFT_SEEK_THRESHOLD_MS = 800L
        private const val DRIFT_SEEK_SETTLE_MS = 1500L
        private const val DRIFT_MIN_SEEK_GAP_MS = 5000L
        private const val DRIFT_LARGE_COUNT_FOR_SEEK = 2
        /**
         * These are the reasons where the item reached its own end or its slot's end. Only they
         * log playback end, and only they resync a lone item instead of reloading it.
         */
        private val PASSIVE_CYCLE_REASONS = setOf(
            "wallclock_advance",
            "template_timer",
            "engine_completed",
            "video_completion"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "SecondaryDisplayPresentation onCreate called")

        binding = SecondaryPresentationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Sticky immersive mode makes the bars hide again after a swipe reveals them.
        window?.decorView?.systemUiVisibility = (
                android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
                        android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        playableListManager = PlayableListManager.getInstance(context)
        fileManager = FileManager.getInstance(context)
        templateRenderer = TemplateLayoutRenderer.getSecondaryInstance(context)
        deviceLoggingManager = DeviceLoggingManager.getInstance(context)

        playbackLoggingManager = PlaybackLoggingManager.getInstance(context, DisplayType.SECONDARY)
        // The engine receives presentationScope, so coroutines it launches there are cancelled
        // with the scope in onStop.
        playbackEngine = ExoPlaybackEngine(
            context = binding.root.context,
            scope = presentationScope,
            fileManager = fileManager,
            playerView = binding.secondaryExoplayerView,
            templateContainer = binding.secondaryTemplateContainer
        )

        templateTimer = Handler(Looper.getMainLooper())

        // Registered before the first load so a change during loading is not missed. The lambda is
        // held in a field so onStop can remove the same instance.
        playableListManager.setOnPlayableListChangedListener(playableListChangeListener)

        // The first load waits until the root view's queue runs. The isStopped check covers a stop
        // that lands before then.
        binding.root.post {
            if (!isStopped) {
                loadContent()
            }
        }
    }

    /**
     * With an empty list this only clears the views and stops the engine. Nothing is scheduled, so
     * playback resumes only when the list listener fires.
     */
    private fun loadContent() {
        playables = playableListManager.getSecondaryDisplayPlayables()

        if (playables.isNotEmpty()) {
            Log.d(TAG, "Loading ${playables.size} playables for secondary display")
            startWallClockPlayback("loadContent")
        } else {
            Log.w(TAG, "No secondary playable available")
            hideAllPlaybackViews()
            cleanupCurrentContent()
        }
    }

    /**
     * Applies a pending list change. An empty list clears the screen. Otherwise an index past the
     * end resets to 0, e.g. index 4 with a new list of 3 becomes 0, and the scheduler sets the
     * real index right after.
     */
    private fun refreshPlayablesList() {
        val newPlayables = playableListManager.getSecondaryDisplayPlayables()

        if (newPlayables.isEmpty()) {
            playables = emptyList()
            hideAllPlaybackViews()
            cleanupCurrentContent()
            return
        }

        playables = newPlayables
        if (currentPlayableIndex >= newPlayables.size) currentPlayableIndex = 0
    }

    private fun hideAllPlaybackViews() {
        binding.secondaryExoplayerView.visibility = View.GONE
        binding.secondaryTemplateContainer.visibility = View.GONE
    }

    /**
     * Shared start for every item: it logs the transition, logs playback start asynchronously,
     * records the current ids, then dispatches by type. Any other type shows nothing.
     */
    private fun displayPlayable(playable: Playable, startPositionMs: Long, remainingMs: Long) {
        transitionSequence += 1
        val now = System.currentTimeMillis()
        // Example: a previous transition at 10,000 and now at 25,000 logs deltaMs=15,000.
        val deltaMs = if (lastTransitionTimestampMs == 0L) -1L else (now - lastTransitionTimestampMs)
        lastTransitionTimestampMs = now

        Log.d(
            TAG,
            "TransitionStart seq=$transitionSequence index=$currentPlayableIndex id=${playable.id} type=${playable.playableType} deltaMs=$deltaMs startPositionMs=$startPositionMs remainingMs=$remainingMs clockValid=${clock.isValid()} syncAgeMs=${clock.syncAgeMs()} clockState=${clock.clockState()}"
        )

        // Log playback start
        val sharedPrefs = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
        // The device id defaults to 0 when none is stored.
        val deviceId = sharedPrefs.getInt("device_id", 0)
        presentationScope.launch {
            playbackLoggingManager.logPlaybackStart(playable, deviceId)
        }

        Log.d("SecondaryPlayingNow", "Displaying playable at index $currentPlayableIndex, type: ${playable.playableType}, id: ${playable.id}")
        persistCurrentPlaybackContext(playable)

        when (playable.playableType) {
            PlayableType.SIMPLE_CONTENT -> displaySimpleContent(playable, startPositionMs, remainingMs)
            PlayableType.TEMPLATE_LAYOUT -> displayTemplateLayout(playable, remainingMs)
            else -> {}
        }
    }

    /**
     * Values are clamped so a negative offset starts at 0 and an image lasts at least 1 ms. The
     * ready callback clears the failure set, because a playing item ends the failure run, and
     * marks the status PLAYING.
     */
    private fun displaySimpleContent(playable: Playable, startPositionMs: Long, remainingMs: Long) {
        // Delegate to PlaybackEngine
        playbackEngine.playSimpleContent(
            playable = playable,
            startPositionMs = startPositionMs.coerceAtLeast(0L),
            imageDurationMs = remainingMs.coerceAtLeast(1L),
            onCompleted = { startWallClockPlayback("engine_completed") },
            onFailure = { reason -> handlePlayableFailure(reason) },
            onReady = {
                failedPlayableIdsInCycle.clear()
                val contentItem = playable.contentItem
                val fileName = contentItem?.file_name ?: "unknown"
                val type = if (contentItem?.media_type?.startsWith("video/") == true) "video" else "image"
                Log.d(TAG, "PlayableReady type=$type id=${playable.id} file=$fileName")
                markPlaybackPlaying()
            }
        )
    }

    private fun isSinglePlayable(): Boolean {
        return playables.size == 1
    }

    private fun isPassiveCycleReason(reason: String): Boolean {
        return reason in PASSIVE_CYCLE_REASONS
    }

    /**
     * Template videos loop only when the template is the sole playable and has at least one video
     * element. A lone item gets no template timer, so looping keeps its videos running until the
     * wall clock advances.
     */
    private fun shouldLoopTemplateVideos(playable: Playable): Boolean {
        if (!isSinglePlayable()) return false
        val elements = playable.templateLayout?.elements ?: return false
        return elements.any { element -> element.mediaType.startsWith("video/") }
    }

    /**
     * While elements load, the container is INVISIBLE rather than GONE, so a half-loaded template
     * is never shown. A missing templateLayout shows nothing and sets no timer, leaving only the
     * wall-clock advance.
     */
    private fun displayTemplateLayout(playable: Playable, remainingMs: Long) {
        val templateLayout = playable.templateLayout ?: return

        Log.d(TAG, "Displaying template layout with ${templateLayout.elements.size} elements")
        Log.d(TAG, "Template duration: ${playable.duration}s, interval: ${playable.interval}ms")

        binding.secondaryExoplayerView.visibility = View.GONE
        binding.secondaryTemplateContainer.visibility = View.INVISIBLE

        // The counter is captured by the callback, and the reveal is posted when it reaches the
        // element count, e.g. on the third load of 3 elements.
        var elementsLoadedCount = 0
        val totalElements = templateLayout.elements.size
        val shouldLoopTemplateVideos = shouldLoopTemplateVideos(playable)

        templateRenderer.renderTemplateLayout(
            binding.secondaryTemplateContainer,
            templateLayout,
            onElementLoaded = { loadedElement ->
                Log.d(TAG, "Template element loaded: ${loadedElement.fileName} (${loadedElement.mediaType})")
                elementsLoadedCount++
                if (elementsLoadedCount >= totalElements) {
                    binding.secondaryTemplateContainer.post {
                        onAllElementsLoaded(remainingMs)
                    }
                }
            },
            loopTemplateVideos = shouldLoopTemplateVideos
        )

        // With no elements, onElementLoaded never fires, so the loaded handler is posted
        // directly.
        if (totalElements == 0) {
            binding.secondaryTemplateContainer.post { onAllElementsLoaded(remainingMs) }
        }
    }

    /**
     * Ignored after stop or detach. It starts all template videos together only after every
     * element has loaded. A lone template gets no timer, since the wall-clock advance ends each of
     * its plays.
     */
    private fun onAllElementsLoaded(remainingMs: Long) {
        if (!isPresentationValid()) return

        binding.secondaryTemplateContainer.visibility = View.VISIBLE
        templateRenderer.startAllVideos()
        templateRenderer.logAllVideoStates()
        markPlaybackPlaying()

        if (!isSinglePlayable()) {
            setupTemplateTimer(remainingMs)
        }
    }

    /**
     * Any earlier timer is removed first, so only one is pending. A non-positive time falls back
     * to 20 s. Whichever of this timer and the wall-clock advance runs first cancels the other:
     * the restart removes the advance runnable, and cleanupCurrentContent clears this timer.
     */
    private fun setupTemplateTimer(remainingMs: Long) {
        templateTimer?.removeCallbacksAndMessages(null)
        val delayMs = remainingMs.takeIf { it > 0L } ?: 20000L
        templateTimer?.postDelayed({
            if (!isPresentationValid()) return@postDelayed
            startWallClockPlayback("template_timer")
        }, delayMs)
        Log.d(TAG, "Template timer set for ${delayMs}ms")
    }

    /**
     * The order of steps matters. The failure set is kept only for failure retries, the pending
     * advance is cancelled, and the end is logged against the old index before the list refresh or
     * the new plan moves it. For a lone item, only wallclock_advance logs an end, so each loop
     * completion of a video does not close a log. An empty list or a null plan leaves nothing
     * scheduled.
     */
    private fun startWallClockPlayback(reason: String) {
        if (isStopped) return
        if (reason != "failure") failedPlayableIdsInCycle.clear()

        wallClockAdvanceRunnable?.let { wallClockHandler.removeCallbacks(it) }
        wallClockAdvanceRunnable = null
        // The item ran to its end: its playback log is completed, so the log upload sends it. A lone item keeps
        // playing, and only the wall clock ends each of its plays.
        val ended = playables.getOrNull(currentPlayableIndex)
            ?.takeIf { isPassiveCycleReason(reason) && (!isSinglePlayable() || reason == "wallclock_advance") }
        ended?.let { presentationScope.launch { playbackLoggingManager.logPlaybackEnd(it) } }

        if (isPlayableListUpdatePending) {
            refreshPlayablesList()
            isPlayableListUpdatePending = false
        }

        if (playables.isEmpty()) return

        // The NTP clock time is mapped by planNow to an item index, an offset into that item and
        // the time left in its slot.
        val now = clock.nowMs()
        val plan = scheduler.planNow(playables, now) ?: return

        // A lone item reached by a passive reason is not reloaded. A video is seeked to the
        // planned offset, and a new start log is written only when the old play was logged as
        // ended. For example, engine_completed only reschedules, while wallclock_advance logs both
        // end and start.
        if (isSinglePlayable() && isPassiveCycleReason(reason)) {
            currentPlayableIndex = plan.index
            if (ended != null) {
                val deviceId = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE).getInt("device_id", 0)
                presentationScope.launch { playbackLoggingManager.logPlaybackStart(playables[plan.index], deviceId) }
            }
            syncPlaybackToPlan(plan, reason)
            scheduleWallClockAdvance(plan.remainingInItemMs)
            scheduleDriftCorrection()
            return
        }

        currentPlayableIndex = plan.index
        val playable = playables[plan.index]
        val mediaType = playable.contentItem?.media_type.orEmpty()
        // Only videos start mid-item. An image or template starts fresh but gets only the slot
        // time that is left, e.g. an offset of 4,000 into a 10,000 ms image shows it for 6,000 ms.
        val startPos = if (mediaType.startsWith("video/")) plan.offsetInItemMs else 0L

        // Tearing down the previous content also clears the template timer before the new item is
        // shown.
        cleanupCurrentContent()
        displayPlayable(playable, startPos, plan.remainingInItemMs)
        scheduleWallClockAdvance(plan.remainingInItemMs)
        scheduleDriftCorrection()
    }

    private fun scheduleWallClockAdvance(remainingMs: Long) {
        wallClockAdvanceRunnable = Runnable { startWallClockPlayback("wallclock_advance") }
        // Clamped to at least 1 ms.
        wallClockHandler.postDelayed(wallClockAdvanceRunnable!!, remainingMs.coerceAtLeast(1L))
    }

    /**
     * Only a simple video is seeked; images and templates keep running. A successful seek resets
     * the rate, resumes the player and starts the 1.5 s settle window for drift checks.
     */
    private fun syncPlaybackToPlan(plan: WallClockPlaylistScheduler.Plan, reason: String) {
        val playable = playables.getOrNull(plan.index) ?: return
        Log.d(TAG, "PassiveNtpSync reason=$reason index=${plan.index} offsetMs=${plan.offsetInItemMs} remainingMs=${plan.remainingInItemMs}")
        
        if (playable.playableType != PlayableType.SIMPLE_CONTENT) return
        val mediaType = playable.contentItem?.media_type.orEmpty()
        if (!mediaType.startsWith("video/")) return

        val desired = plan.offsetInItemMs.coerceAtLeast(0L)
        if (playbackEngine.seekTo(desired)) {
            playbackEngine.resetPlaybackRate()
            playbackEngine.resumePlayback()
            lastSeekCorrectionAtMs = System.currentTimeMillis()
        }
    }

    private fun scheduleDriftCorrection() {
        driftCorrectionRunnable?.let { wallClockHandler.removeCallbacks(it) }
        // This runnable reposts itself every 2 s until the presentation is no longer valid.
        // Removing the previous one first, and reposting only while it is still the current one
        // (a realign inside the check schedules a new one), keeps a single loop running.
        driftCorrectionRunnable = object : Runnable {
            override fun run() {
                if (!isPresentationValid()) return
                runDriftCorrection()
                if (driftCorrectionRunnable === this) wallClockHandler.postDelayed(this, DRIFT_CHECK_INTERVAL_MS)
            }
        }
        wallClockHandler.postDelayed(driftCorrectionRunnable!!, DRIFT_CHECK_INTERVAL_MS)
    }

    /**
     * Compares the engine's position with the clock's plan. Example: at position 10,300 with
     * 10,000 desired, the drift is +300, so the rate drops to 0.98. At -1,200, the first check
     * only counts, and the next check 2 s later seeks, if 5 s have passed since the last seek.
     */
    private fun runDriftCorrection() {
        if (playables.isEmpty()) return

        // Device time is used for seek spacing; the NTP clock is used only for planning.
        val nowMs = System.currentTimeMillis()
        val now = clock.nowMs()
        val plan = scheduler.planNow(playables, now) ?: return

        // The slot moved on before the advance runnable fired, e.g. after a clock correction.
        // Restarting with a non-passive reason reloads the planned item.
        if (plan.index != currentPlayableIndex) {
            consecutiveLargeDriftCount = 0
            playbackEngine.resetPlaybackRate()
            startWallClockPlayback("drift_slot_realign")
            return
        }

        if (nowMs - lastSeekCorrectionAtMs < DRIFT_SEEK_SETTLE_MS) return

        val playable = playables.getOrNull(currentPlayableIndex) ?: return
        if (playable.playableType != PlayableType.SIMPLE_CONTENT) {
            consecutiveLargeDriftCount = 0
            playbackEngine.resetPlaybackRate()
            return
        }
        val mediaType = playable.contentItem?.media_type.orEmpty()
        if (!mediaType.startsWith("video/")) {
            consecutiveLargeDriftCount = 0
            playbackEngine.resetPlaybackRate()
            return
        }

        // With no position from the engine, this check does nothing.
        val currentPos = playbackEngine.currentPositionMs ?: return
        val desiredPos = plan.offsetInItemMs.coerceAtLeast(0L)
        val drift = currentPos - desiredPos
        val absDrift = kotlin.math.abs(drift)

        if (absDrift < DRIFT_SOFT_THRESHOLD_MS) {
            consecutiveLargeDriftCount = 0
            playbackEngine.resetPlaybackRate()
            return
        }
        if (absDrift < DRIFT_SEEK_THRESHOLD_MS) {
            consecutiveLargeDriftCount = 0
            val rate = if (drift > 0) 0.98f else 1.02f
            playbackEngine.setPlaybackRate(rate)
            return
        }

        consecutiveLargeDriftCount += 1
        if (consecutiveLargeDriftCount < DRIFT_LARGE_COUNT_FOR_SEEK) return
        if (nowMs - lastSeekCorrectionAtMs < DRIFT_MIN_SEEK_GAP_MS) return

        if (playbackEngine.seekTo(desiredPos)) {
            lastSeekCorrectionAtMs = nowMs
            consecutiveLargeDriftCount = 0
            playbackEngine.resetPlaybackRate()
        }
    }

    /**
     * Called from the engine's failure callback. A first failure of an item retries at once with
     * reason failure, which keeps the set. For example, with 3 playables, the third distinct
     * failed id fills the set and triggers the back-off. A null or blank id is never counted, so
     * for such items only the all-failed case backs off.
     */
    private fun handlePlayableFailure(reason: String) {
        val failedPlayable = playables.getOrNull(currentPlayableIndex)
        val failedId = failedPlayable?.id

        // The wall-clock plan picks the same item again until its slot ends, so an item that has
        // already failed in this run backs off as when all have failed.
        val failedAgain = !failedId.isNullOrBlank() && !failedPlayableIdsInCycle.add(failedId)

        Log.d(
            TAG,
            "PlayableSkip reason=$reason failedDistinct=${failedPlayableIdsInCycle.size} total=${playables.size} failedId=$failedId"
        )

        // Every playable has failed in this run, or this one failed again, so back off for 1 s
        // instead of retrying at once. The pending advance is cancelled so it cannot restart first.
        if (playables.isNotEmpty() && (failedAgain || failedPlayableIdsInCycle.size >= playables.size)) {
            failedPlayableIdsInCycle.clear()
            wallClockAdvanceRunnable?.let { wallClockHandler.removeCallbacks(it) }
            wallClockAdvanceRunnable = null
            wallClockHandler.postDelayed({
                if (!isPresentationValid()) return@postDelayed
                startWallClockPlayback("failure_cycle_reset")
            }, 1000L)
            return
        }

        // The retry happens only while the presentation is still shown.
        if (isPresentationValid()) startWallClockPlayback("failure")
    }

    /**
     * Stops the engine, clears the renderer's template views and the template timer. It leaves the
     * wall-clock handler alone, so callers schedule the next advance themselves.
     */
    private fun cleanupCurrentContent() {
        templateTimer?.removeCallbacksAndMessages(null)
        
        binding.secondaryTemplateContainer.removeCallbacks(null)
        binding.secondaryExoplayerView.removeCallbacks(null)

        playbackEngine.stop()
        templateRenderer.cleanupTemplate(binding.secondaryTemplateContainer)
    }

    /**
     * Requires all of these: not stopped, still showing, onCreate has set the binding, and the
     * root is attached. Posted work checks this because it can run after dismissal.
     */
    private fun isPresentationValid(): Boolean {
        return !isStopped && isShowing && ::binding.isInitialized && binding.root.isAttachedToWindow
    }

    /**
     * The status is written only on a change. It is compared trimmed and case-insensitively, so
     * NtpSyncManager is notified once per switch into PLAYING rather than for every item. A
     * missing status reads as empty and counts as not playing.
     */
    private fun markPlaybackPlaying() {
        val sharedPreferences: SharedPreferences = 
            context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
        
        val currentStatus = sharedPreferences
            .getString("current_status", "")
            ?.trim()
            ?.uppercase(java.util.Locale.ROOT)
            
        if (currentStatus == "PLAYING") return

        sharedPreferences.edit().putString("current_status", "PLAYING").apply()
        Log.d(TAG, "Playback started current_status=PLAYING")

        // Notify NtpSyncManager that playback has started
        NtpSyncManager.getInstance(context).notifyPlaybackStarted()
    }

    /**
     * isStopped is set first, so any queued work that still runs returns at once. Then posts,
     * timers and the listener are removed, the engine and renderer are released, and the scope is
     * cancelled. The close event uses a separate IO scope because presentationScope is already
     * cancelled by then.
     */
    override fun onStop() {
        super.onStop()
        isStopped = true
        Log.d(TAG, "SecondaryDisplayPresentation onStop called - starting cleanup")

        binding.secondaryExoplayerView.removeCallbacks(null)
        binding.secondaryTemplateContainer.removeCallbacks(null)

        templateTimer?.removeCallbacksAndMessages(null)
        templateTimer = null

        wallClockAdvanceRunnable?.let { wallClockHandler.removeCallbacks(it) }
        wallClockAdvanceRunnable = null

        driftCorrectionRunnable?.let { wallClockHandler.removeCallbacks(it) }
        driftCorrectionRunnable = null

        playableListManager.removeOnPlayableListChangedListener(playableListChangeListener)
        playbackEngine.release()
        templateRenderer.shutdown()
        TemplateLayoutRenderer.resetInstances()

        presentationScope.cancel()

        CoroutineScope(Dispatchers.IO).launch {
            val serialNumber = com.obvetia.display.manager.Device.getSerialNumber(context)
            deviceLoggingManager.logEvent(
                serialNumber = serialNumber,
                eventType = "APP_CLOSE",
                eventCategory = "SYSTEM",
                eventDescription = "Player Screen Closed - Secondary Display"
            )
        }
    }

    /**
     * Runs on every transition, before the content is ready, and writes with apply, which does not
     * block the main thread.
     */
    private fun persistCurrentPlaybackContext(playable: Playable) {
        val sharedPreferences = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        // Ids that don't apply to the current type are written as 0, so stale ids from the
        // previous item are overwritten. The status is left to markPlaybackPlaying, which sets
        // PLAYING once the content is ready and tells the sync manager.
        editor.putInt("current_program_id", playable.programId)

        when (playable.playableType) {
            PlayableType.SIMPLE_CONTENT -> {
                editor.putInt("current_content_id", playable.contentItem?.content_id ?: 0)
                editor.putInt("current_playlist_id", playable.contentItem?.playlist_id ?: 0)
                editor.putInt("current_template_id", 0)
            }
            PlayableType.TEMPLATE_LAYOUT -> {
                editor.putInt("current_content_id", 0)
                editor.putInt("current_playlist_id", 0)
                editor.putInt("current_template_id", playable.templateLayout?.templateId ?: 0)
            }
            else -> {}
        }
        editor.apply()
    }
}
