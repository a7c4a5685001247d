package me.selvenia.nsignage.manager.sync

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles playable start synchronization for video wall scenarios
 * Ensures all devices start playable transitions simultaneously
 */
class PlayableSyncHandler(
    private val zoneSyncManager: ZoneSyncManager,
    private val onPlayableStartRequested: (index: Int, startTime: Long) -> Unit,
    private val onNextPlayableStartRequested: (startTime: Long) -> Unit, // scheduled start time (absolute)
    private val onSyncStartScheduled: (startTime: Long) -> Unit, // Callback when sync start is scheduled: startTime
    private val onSyncRequired: (needSyncIndex: Int) -> Unit // Callback when slave is out of sync: masterIndex
) {
    companion object {
        private const val TAG = "PlayableSyncHandler"
        private const val BUFFER_TIME_MS = 1000L
        private const val MASTER_BUFFER_OFFSET_MS = 50L
        private const val SYNC_THRESHOLD_MS = 5000L
    }

    /**
     * All scheduling runs on the main looper. Time-sync and connection callbacks are posted here
     * so they run on the same thread as the start jobs.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * getInstance() returns the calling thread's Choreographer, so this object must be constructed
     * on a thread with a Looper.
     */
    private val choreographer = Choreographer.getInstance()
    private var isSyncEnabled = false
    private var currentPlayableIndex = -1
    private var scheduledStartJob: Runnable? = null
    private var frameCallback: Choreographer.FrameCallback? = null
    private var scheduledPlayableId: String? = null // Track scheduled playableId for duplicate detection
    private var scheduledPlayableIndex: Int = -1 // Track scheduled index for duplicate detection

    private enum class StartKind {
        NONE,
        PLAYABLE,
        NEXT
    }

    private var scheduledStartKind: StartKind = StartKind.NONE
    private var scheduledStartTime: Long = 0L // Track scheduled start time for recalculation
    private var lastCalculatedDelay: Long = 0L // Track last calculated delay for comparison
    private var lastCalculatedAt: Long = 0L // Uptime when lastCalculatedDelay was scheduled
    private var isInitialized = false // Track initialization state
    private val FRAME_TIME_NS = 16_666_667L // One frame at 60Hz

    fun initialize(currentIndex: Int) {
        // Listeners are registered once; cleanup() resets the flag so initialize can run again.
        if (isInitialized) {
            Log.w(TAG, "PlayableSyncHandler already initialized, skipping re-initialization")
            return
        }
        
        currentPlayableIndex = currentIndex
        isSyncEnabled = true
        isInitialized = true

        // Setup listener based on device role
        setupPlayableStartListener()

        Log.d(TAG, "PlayableSyncHandler initialized with index: $currentIndex")
    }

    private fun setupPlayableStartListener() {
        // Role is read once at initialize; a later role change does not register or remove
        // listeners.
        if (zoneSyncManager.isMaster()) {
            // Master doesn't need to listen for broadcasts
            // It will broadcast when ready
        } else {
            // Slave listens for start broadcasts
            zoneSyncManager.onPlayableStartReceived = { playableId, playableIndex, startTime ->
                handlePlayableStartBroadcast(playableId, playableIndex, startTime)
            }

            // Slave listens for next-playable start broadcasts
            zoneSyncManager.onNextPlayableStartReceived = { startTime ->
                handleNextPlayableStartBroadcast(startTime)
            }
            
            // Setup callback for time sync updates to recalculate scheduled playback
            zoneSyncManager.onTimeSynced = { serverTime, _ ->
                // Recalculate scheduled playback if there's a pending scheduled start
                handler.post {
                    recalculateScheduledPlayback()
                }
            }
            
            // Setup connection status listener to handle master disconnect
            zoneSyncManager.onConnectionStatusChanged = { isConnected ->
                handler.post {
                    // On disconnect, pending starts are dropped and playback resumes at once on
                    // the local clock with the last known index.
                    if (!isConnected) {
                        // Master disconnected -> disable sync and continue normal playback
                        Log.w(TAG, "Master disconnected - disabling sync, continuing normal playback")
                        setSyncEnabled(false)
                        // Cancel any pending scheduled start
                        scheduledStartJob?.let { handler.removeCallbacks(it) }
                        scheduledStartJob = null
                        // Trigger immediate playback
                        if (currentPlayableIndex >= 0) {
                            Log.d(TAG, "Triggering immediate playback after master disconnect - Index: $currentPlayableIndex")
                            // Passes the current local time as the start time, since no
                            // synchronized start exists.
                            onPlayableStartRequested(currentPlayableIndex, System.currentTimeMillis())
                        }
                    } else {
                        // Master reconnected -> re-enable sync
                        Log.d(TAG, "Master reconnected - re-enabling sync")
                        // Re-enabling only sets the flag; nothing is rescheduled until the next
                        // broadcast.
                        setSyncEnabled(true)
                    }
                }
            }
        }
    }

    private fun handlePlayableStartBroadcast(
        playableId: String,
        masterIndex: Int,
        startTime: Long
    ) {
        // A disabled handler ignores broadcasts entirely, so no index-mismatch check runs either.
        if (!isSyncEnabled) return

        // Only process for VideoWall zones
        if (!zoneSyncManager.isVideoWallZone()) return

        // Check if time is synchronized (required for countdown)
        val isTimeSynced = zoneSyncManager.isTimeSynced()
        val syncAge = zoneSyncManager.getSyncAge()
        
        // The broadcast is discarded, not queued; only a later broadcast can schedule a start.
        if (!isTimeSynced) {
            // Time sync not completed yet at all, must wait for sync to complete first
            Log.w(TAG, "Received playable start broadcast but time sync not completed yet. Waiting for initial sync before processing broadcast.")
            return
        }
        
        // Time is synced (has stored offset) - can proceed even if sync is old (>60s)
        if (syncAge > 60000) {
            Log.w(TAG, "Time sync is old (${syncAge}ms), but using stored offset for calculation")
        }

        // Calculate delay until start (delay = startTime - synchronizedTime)
        val synchronizedTime = zoneSyncManager.getSynchronizedTime()
        // Both startTime and synchronizedTime are on the synchronized clock, so a positive value
        // is time remaining and a negative value is how late the broadcast is.
        val delay = startTime - synchronizedTime
        
        // Check if this is a redundant/duplicate broadcast (same playableId + index)
        val isRedundantBroadcast = scheduledPlayableId != null && 
                                   scheduledPlayableId == playableId && 
                                   scheduledPlayableIndex == masterIndex
        
        // Redundant and new broadcasts are both rescheduled below. The distinction only affects
        // logging.
        if (isRedundantBroadcast) {
            // Redundant broadcast - update schedule
            val previousDelay = lastCalculatedDelay
            Log.d(TAG, "Received redundant playable start broadcast - updating schedule: playableId=$playableId, index=$masterIndex, startTime=$startTime, new delay=${delay}ms (previous delay=${previousDelay}ms)")
        } else {
            // New broadcast or different playable/index
            Log.d(TAG, "==========Received playable start broadcast - Master index: $masterIndex, Slave index: $currentPlayableIndex, Start time: $startTime, Sync time: $synchronizedTime (using stored offset, sync age: ${syncAge}ms), Delay: ${delay}ms")
        }

        // Check if slave and master indices match
        if (masterIndex != currentPlayableIndex) {
            // onSyncRequired is posted, and the index is overwritten so the next broadcast with
            // the same index is not flagged again.
            val indexDifference = masterIndex - currentPlayableIndex
            Log.w(TAG, "OUT OF SYNC detected! Master index: $masterIndex, Slave index: $currentPlayableIndex, Difference: $indexDifference")
            
            handler.post {
                // Send callback to handle sync
                onSyncRequired(masterIndex)
            }

            // Also update the index to match master for next broadcast
            currentPlayableIndex = masterIndex
        }

        // Cancel any existing scheduled start and frame callback
        scheduledStartJob?.let { handler.removeCallbacks(it) }
        // Cancelled before the new fields are stored so the old job cannot fire with the new
        // values.
        frameCallback?.let { choreographer.removeFrameCallback(it) }

        // Store scheduled playback info (with timestamp for recalculation)
        scheduledPlayableId = playableId
        scheduledPlayableIndex = masterIndex
        scheduledStartTime = startTime

        // Schedule start at synchronized time
        schedulePlayableStart(playableId, masterIndex, startTime, delay)
        
        // Always notify caller that sync start is scheduled (even for redundant broadcasts)
        onSyncStartScheduled(startTime)
    }

    private fun handleNextPlayableStartBroadcast(startTime: Long) {
        if (!isSyncEnabled) return

        // Non-VideoWall zones only
        if (zoneSyncManager.isVideoWallZone()) return

        // Check if time is synchronized
        if (!zoneSyncManager.isTimeSynced()) {
            Log.w(TAG, "Received next playable start broadcast but time sync not completed yet. Waiting for initial sync.")
            return
        }

        // Use synchronized time for delay
        val synchronizedTime = zoneSyncManager.getSynchronizedTime()
        val delay = startTime - synchronizedTime

        // Cancel any existing scheduled start and frame callback
        scheduledStartJob?.let { handler.removeCallbacks(it) }
        frameCallback?.let { choreographer.removeFrameCallback(it) }

        // "Next" start is index-less; clear any index-based tracking
        scheduledPlayableId = null
        scheduledPlayableIndex = -1
        scheduledStartTime = startTime
        lastCalculatedDelay = delay
        scheduledStartKind = StartKind.NEXT

        scheduleNextPlayableStart(delay = delay)
        // Notify caller that sync start is scheduled
        onSyncStartScheduled(startTime)
    }

    private fun schedulePlayableStart(
        playableId: String, 
        playableIndex: Int, 
        startTime: Long, 
        delay: Long
    ) {
        // Store last calculated delay for comparison
        lastCalculatedDelay = delay
        lastCalculatedAt = SystemClock.uptimeMillis()
        scheduledStartKind = StartKind.PLAYABLE

        // Cancel any existing frame callback
        frameCallback?.let { choreographer.removeFrameCallback(it) }
        frameCallback = null
        
        // Create new job that clears the schedule and requests the start
        val newJob = Runnable {
            // State is cleared before the callback, so a new start scheduled from inside
            // onPlayableStartRequested is not wiped afterwards.
            Log.d(TAG, "Starting playable at synchronized time - Index: $playableIndex, PlayableId: $playableId")
            scheduledStartKind = StartKind.NONE
            scheduledPlayableId = null
            scheduledPlayableIndex = -1
            scheduledStartTime = 0L
            lastCalculatedDelay = 0L
            scheduledStartJob = null
            frameCallback = null
            onPlayableStartRequested(playableIndex, startTime)
        }
        
        scheduledStartJob = newJob

        // Ranges: above 100 ms goes through the Handler; 1..100 ms polls frames; -4999..0 ms
        // starts on the next frame; -5000 or earlier is dropped. Example: start 10_000 with synced
        // time 9_200 gives 800 ms on the Handler, and with 11_300 gives -1300, starting on the
        // next frame.
        if (delay > 100) {
            // Use Handler if delay is long (>100ms)
            handler.postDelayed(newJob, delay)
            Log.d(TAG, "Scheduled playable start in ${delay}ms (using Handler)")
        } else if (delay > 0) {
            // Use Choreographer for short delays (<=100ms) for frame-perfect timing
            scheduleWithChoreographer(delay)
            Log.d(TAG, "Scheduled playable start in ${delay}ms (using Choreographer for frame-perfect timing)")
        } else if (delay > -5000) {
            // Slightly late but within acceptable range (within 5 seconds) - start on next frame
            Log.w(TAG, "Slightly late (${-delay}ms), starting on next frame")
            scheduleWithChoreographer(0)
        } else {
            // Too late - too old to sync, skip this one and wait for next broadcast
            Log.e(TAG, "Too late to start playable (${-delay}ms late), skipping and waiting for next")
            // Nothing is posted here. The null job also makes recalculateScheduledPlayback return
            // early until the next broadcast.
            scheduledPlayableId = null
            scheduledPlayableIndex = -1
            scheduledStartTime = 0L
            lastCalculatedDelay = 0L
            scheduledStartJob = null
            frameCallback = null
            scheduledStartKind = StartKind.NONE
        }
    }

    private fun scheduleNextPlayableStart(delay: Long) {
        // Reads the start time from the field, so callers must set scheduledStartTime before
        // calling.
        val startTime = scheduledStartTime
        lastCalculatedDelay = delay
        lastCalculatedAt = SystemClock.uptimeMillis()

        frameCallback?.let { choreographer.removeFrameCallback(it) }
        frameCallback = null

        val newJob = Runnable {
            Log.d(TAG, "Starting NEXT playable at synchronized time - startTime=$startTime")
            scheduledStartKind = StartKind.NONE
            scheduledPlayableId = null
            scheduledPlayableIndex = -1
            scheduledStartTime = 0L
            lastCalculatedDelay = 0L
            scheduledStartJob = null
            frameCallback = null
            onNextPlayableStartRequested(startTime)
        }

        scheduledStartJob = newJob

        when {
            delay > 100 -> handler.postDelayed(newJob, delay)
            delay > 0 -> scheduleWithChoreographer(delay)
            delay > -5000 -> {
                Log.w(TAG, "Slightly late (${-delay}ms), starting next on next frame")
                scheduleWithChoreographer(0)
            }
            else -> {
                Log.e(TAG, "Too late to start next playable (${-delay}ms late), skipping and waiting for next")
                scheduledStartJob = null
                frameCallback = null
                scheduledStartTime = 0L
                lastCalculatedDelay = 0L
                scheduledStartKind = StartKind.NONE
            }
        }
    }

    /**
     * Schedule playback start using Choreographer for frame-perfect timing
     * Choreographer adapts to the device's display refresh rate (60Hz, 90Hz, 120Hz, etc.)
     * @param delayMs Delay in milliseconds from now
     */
    private fun scheduleWithChoreographer(delayMs: Long) {
        // Calculate target frame time in nanoseconds
        val targetFrameTimeNanos = System.nanoTime() + (delayMs * 1_000_000L)

        frameCallback = object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                if (frameTimeNanos >= targetFrameTimeNanos) {
                    // Target time reached, execute on this frame
                    scheduledStartJob?.run()
                    frameCallback = null
                } else {
                    // Not time yet, schedule next frame
                    choreographer.postFrameCallback(this)
                }
            }
        }

        choreographer.postFrameCallback(frameCallback!!)
    }
    
    /**
     * Recalculate scheduled playback when time sync is updated
     * This ensures playable starts at correct synchronized time even if time sync changes
     */
    private fun recalculateScheduledPlayback() {
        // Check if there is a pending scheduled start for the latest known sync start time
        if (scheduledStartKind == StartKind.NONE ||
            scheduledStartTime == 0L ||
            scheduledStartJob == null ||
            !isSyncEnabled ||
            zoneSyncManager.isMaster()
        ) {
            return
        }
        
        // Recalculate delay with updated synchronized time
        val synchronizedTime = zoneSyncManager.getSynchronizedTime()
        val newDelay = scheduledStartTime - synchronizedTime
        
        // Only recalculate if delay changed significantly (> 100ms difference) from what is left
        // of the pending one
        val delayDifference = kotlin.math.abs(newDelay - (lastCalculatedDelay - (SystemClock.uptimeMillis() - lastCalculatedAt)))
        // Reschedules only on a shift above 100 ms. Example: 800 ms left of the pending start, a
        // resync gives 650 ms, the difference is 150 and it is rescheduled; 720 ms gives 80 and is kept.
        if (delayDifference > 100) {
            Log.d(
                TAG,
                "Time sync updated - recalculating scheduled playback. PlayableId: $scheduledPlayableId, Index: $scheduledPlayableIndex, Old delay: ${lastCalculatedDelay}ms, New delay: ${newDelay}ms, Difference: ${delayDifference}ms"
            )
            
            // Cancel existing scheduled start
            scheduledStartJob?.let { handler.removeCallbacks(it) }
            frameCallback?.let { choreographer.removeFrameCallback(it) }

            // Reschedule with updated delay
            when (scheduledStartKind) {
                StartKind.PLAYABLE -> {
                    // Masters return above, and a slave sets scheduledPlayableId before every
                    // PLAYABLE schedule, so the id is present here.
                    val playableId = scheduledPlayableId!!
                    schedulePlayableStart(playableId, scheduledPlayableIndex, scheduledStartTime, newDelay)
                }
                StartKind.NEXT -> {
                    scheduleNextPlayableStart(delay = newDelay)
                }
                // The guard above already returns on NONE.
                StartKind.NONE -> return
            }
        } else {
            Log.d(TAG, "Time sync updated but delay change (${delayDifference}ms) is within threshold, keeping current schedule")
        }
    }

    fun onMasterNextPlayable(playableIndex: Int, playableId: String) {
        if (!zoneSyncManager.isMaster() || !isSyncEnabled) return

        // Only for VideoWall zones
        if (!zoneSyncManager.isVideoWallZone()) return

        // Update current index
        currentPlayableIndex = playableIndex

        // Calculate start time with buffer from local time
        val startTime = System.currentTimeMillis() + BUFFER_TIME_MS

        // Broadcast to slaves
        CoroutineScope(Dispatchers.IO).launch {
            zoneSyncManager.broadcastPlayableStart(playableId, playableIndex, startTime)
        }

        Log.d(TAG, "Master broadcasting playable start - Index: $playableIndex, PlayableId: $playableId, Start time: $startTime (in ${BUFFER_TIME_MS}ms)")

        // Schedule master's own playback at the broadcast start time
        scheduleMasterPlayback(playableIndex, startTime)
    }

    fun onMasterAdvanceNextPlayable() {
        if (!zoneSyncManager.isMaster() || !isSyncEnabled) return
        // Non-VideoWall zones only
        if (zoneSyncManager.isVideoWallZone()) return

        // Guard against duplicate NEXT requests (double-advance / re-entrancy)
        // If a NEXT start is already scheduled in the future, ignore.
        if (scheduledStartKind == StartKind.NEXT &&
            scheduledStartTime > System.currentTimeMillis()
        ) {
            Log.d(TAG, "NEXT start already scheduled for $scheduledStartTime, ignoring duplicate advance request")
            return
        }

        // Cancel any scheduled start and frame callback
        scheduledStartJob?.let { handler.removeCallbacks(it) }
        frameCallback?.let { choreographer.removeFrameCallback(it) }
        scheduledStartJob = null
        frameCallback = null

        val localNow = System.currentTimeMillis()
        // For NEXT command, use localNow + BUFFER_TIME_MS as the scheduled start.
        val startTime = localNow + BUFFER_TIME_MS

        // Store start time (used by the duplicate guard above)
        scheduledStartTime = startTime
        scheduledStartKind = StartKind.NEXT

        // Broadcast NEXT start to slaves
        CoroutineScope(Dispatchers.IO).launch {
            zoneSyncManager.broadcastNextPlayableStart(startTime)
        }

        Log.d(TAG, "Master broadcasting NEXT playable start at $startTime (buffer=${BUFFER_TIME_MS}ms)")

        // Master schedules its own transition based on startTime
        val delay = startTime - localNow
        val newJob = Runnable {
            scheduledStartKind = StartKind.NONE
            scheduledStartJob = null
            frameCallback = null
            scheduledStartTime = 0L
            lastCalculatedDelay = 0L
            onNextPlayableStartRequested(startTime)
        }
        scheduledStartJob = newJob

        if (delay > 0) {
            handler.postDelayed(newJob, delay)
        } else {
            handler.post(newJob)
        }
    }

    /**
     * The master uses only the Handler, never Choreographer, for its own start.
     */
    private fun scheduleMasterPlayback(playableIndex: Int, startTime: Long) {
        // Cancel any existing scheduled start
        scheduledStartJob?.let { handler.removeCallbacks(it) }

        // Calculate delay (should be BUFFER_TIME_MS)
        val delay = startTime - System.currentTimeMillis()
        scheduledStartKind = StartKind.PLAYABLE
        scheduledStartTime = startTime

        // Only the kind is reset when this runs; scheduledStartJob and scheduledStartTime keep
        // their values.
        scheduledStartJob = Runnable {
            Log.d(TAG, "Master starting playable at scheduled time - Index: $playableIndex (with ${MASTER_BUFFER_OFFSET_MS}ms additional buffer)")
            scheduledStartKind = StartKind.NONE
            onPlayableStartRequested(playableIndex, startTime)
        }

        if (delay > 0) {
            handler.postDelayed(scheduledStartJob!!, delay)
        } else {
            handler.post(scheduledStartJob!!)
        }
    }

    /**
     * Sets the index that later master broadcasts are compared against for out-of-sync detection.
     */
    fun updatePlayableIndex(index: Int) {
        currentPlayableIndex = index
        Log.d(TAG, "Updated playable index to: $index")
    }

    /**
     * Disabling keeps scheduledPlayableId and scheduledPlayableIndex, so a later matching
     * broadcast is logged as redundant.
     */
    fun setSyncEnabled(enabled: Boolean) {
        isSyncEnabled = enabled
        if (!enabled) {
            // Clear any pending scheduled starts
            scheduledStartJob?.let { handler.removeCallbacks(it) }
            frameCallback?.let { choreographer.removeFrameCallback(it) }
            scheduledStartJob = null
            frameCallback = null
            scheduledStartKind = StartKind.NONE
            scheduledStartTime = 0L
            lastCalculatedDelay = 0L
        }
        Log.d(TAG, "Sync ${if (enabled) "enabled" else "disabled"}")
    }

    fun getCurrentPlayableIndex(): Int {
        return currentPlayableIndex
    }

    /**
     * Order: timers are cancelled first, then listeners removed, so no posted callback reschedules
     * after cleanup.
     */
    fun cleanup() {
        // Cancel any pending Handler jobs
        scheduledStartJob?.let { handler.removeCallbacks(it) }
        
        // Cancel any pending Choreographer frame callbacks
        frameCallback?.let { choreographer.removeFrameCallback(it) }
        scheduledStartJob = null
        frameCallback = null
        scheduledStartKind = StartKind.NONE
        scheduledPlayableId = null
        scheduledPlayableIndex = -1
        scheduledStartTime = 0L
        lastCalculatedDelay = 0L

        // Remove listeners
        zoneSyncManager.onPlayableStartReceived = null
        zoneSyncManager.onNextPlayableStartReceived = null
        zoneSyncManager.onTimeSynced = null
        zoneSyncManager.onConnectionStatusChanged = null

        // Reset state
        isSyncEnabled = false
        isInitialized = false

        Log.d(TAG, "PlayableSyncHandler cleaned up")
    }
}
