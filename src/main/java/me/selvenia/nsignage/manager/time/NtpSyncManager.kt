/*
 * Keeps an estimate of the offset between the device clock and the CMS clock, stores it in
 * SharedPreferences, and serves server-time estimates from it. A coroutine loop on the IO
 * dispatcher calls syncOnce, which times one request and derives an offset from the server time
 * plus half the round trip. It then drops replies with a slow round trip or a large jump, and
 * passes accepted samples to applyValidatedSample. A state of SYNCED, DEGRADED, HOLD or RESYNCING
 * decides whether a sample is applied through a median and a per-sync cap, gathered for a warm-up
 * median, or only logged; network snapshots, failures and sync age move that state.
 * startPeriodicSync must run once the device is paired: it registers listeners, restores state and
 * starts the loop.
 */
package me.selvenia.nsignage.manager.time

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.google.gson.JsonElement
import com.obvetia.display.manager.Device
import java.util.ArrayDeque
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import me.selvenia.nsignage.config.AppConfig
import me.selvenia.nsignage.manager.network.NetworkManager
import me.selvenia.nsignage.model.data.NetworkReachability
import me.selvenia.nsignage.model.data.NtpSyncRequest
import me.selvenia.nsignage.service.NtpSyncRetrofitClient

/**
 * Clock offset sync against the CMS.
 *
 * Sends a request with body:
 * {
 *   "serial_no": "...",
 *   "client_time_ms": 1718086400123
 * }
 *
 * Server response may use different field names, so response parsing is tolerant.
 */
class NtpSyncManager private constructor(
    private val context: Context
) {
    /**
     * SupervisorJob keeps the scope usable if a child fails; the IO dispatcher suits the blocking
     * network and preference calls.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Holds the one running loop; startSyncLoop cancels any earlier job before launching.
     */
    private var syncJob: Job? = null

    /**
     * Set by notifyPlaybackStarted from any thread, then read and cleared by waitWithWake inside
     * the loop.
     */
    @Volatile
    private var wakeEarly = false
    /**
     * Until this local time, resolveNextPeriodMs picks the 20 s period; startPeriodicSync sets it
     * to start time plus 180 s.
     */
    private var fastSyncUntilMs: Long = 0L
    private var periodicJobStarted = false
    /**
     * Only an applied sample or a recovery resets this, so a failure, then a filtered reply, then
     * another failure still reaches the HOLD threshold of 2.
     */
    private var consecutiveFailures = 0
    private var consecutiveJumpFilters = 0
    /**
     * Holds at most the three newest jump-filtered offsets; both counters reset whenever a sample
     * is accepted or dropped for RTT.
     */
    private val jumpFilterProposals = ArrayDeque<Long>(RECOVERY_JUMP_FILTER_COUNT)
    /**
     * Offsets gathered while RESYNCING; cleared on entering HOLD or RESYNCING, so warm-up never
     * mixes samples across a state change.
     */
    private val warmupSamples = mutableListOf<Long>()
    /**
     * Up to three newest accepted offsets whose median becomes the target in SYNCED and DEGRADED.
     */
    private val recentGoodOffsets = ArrayDeque<Long>(GOOD_SAMPLES_FOR_MEDIAN)
    /**
     * 1 when no sync was ever stored, 3 after a reconnect from HOLD.
     */
    private var warmupSamplesRequired = BOOT_WARMUP_SAMPLES

    /**
     * Volatile so other threads read a current state; transitions write it from the loop and from
     * network callbacks.
     */
    @Volatile
    var clockState: NtpClockState = NtpClockState.SYNCED
        private set

    private var networkListenersRegistered = false
    /**
     * Last link and CMS states seen; registerNetworkListeners overwrites the true defaults, and
     * syncOnce reads both to leave HOLD.
     */
    @Volatile
    private var wasLinkUp = true
    @Volatile
    private var wasCmsReady = true
    /** Set by a reconnect's jitter; the loop sends no request before it. */
    @Volatile
    private var resyncNotBeforeMs = 0L

    /**
     * Does nothing once started; an unpaired call leaves the flag unset, so a later call can still
     * start.
     */
    fun startPeriodicSync() {
        if (periodicJobStarted) return
        if (!isDevicePaired()) {
            Log.d(TAG, "NTP sync not started: device is not paired")
            return
        }
        periodicJobStarted = true
        fastSyncUntilMs = System.currentTimeMillis() + POST_BOOT_FAST_SYNC_MS
        // Listeners are registered and the stored state restored before the loop launches, so the
        // first syncOnce already sees a real state.
        registerNetworkListeners()
        restoreClockStateFromPrefs()
        startSyncLoop()
    }

    /**
     * Ends the current wait early so a request goes out at once; the wait after it still comes
     * from resolveNextPeriodMs.
     */
    fun notifyPlaybackStarted() {
        wakeEarly = true
        Log.d(TAG, "NTP sync wake reason=playback_started nextPeriodMs=$PLAYING_PERIOD_MS")
    }

    private fun startSyncLoop() {
        syncJob?.cancel()
        syncJob = scope.launch {
            var backoffMs = BACKOFF_BASE_MS
            while (isActive) {
                // A positive value means a reconnect jitter is still pending, so the request is
                // held back until it passes.
                val jitterLeftMs = resyncNotBeforeMs - System.currentTimeMillis()
                if (jitterLeftMs > 0L) delay(jitterLeftMs)
                val ok = syncOnce()
                // True also covers replies dropped by the RTT or jump filters, so those reset the
                // backoff too.
                if (ok) {
                    backoffMs = BACKOFF_BASE_MS
                    waitWithWake(resolveNextPeriodMs())
                } else {
                    waitWithWake(backoffMs)
                    // Failed waits grow as 1, 2, 4, 8, 16, 32 s, then stay at 60 s.
                    backoffMs = (backoffMs * 2).coerceAtMost(BACKOFF_MAX_MS)
                }
            }
        }
    }

    /**
     * Sleeps in ≤1s slices so [wakeEarly] can interrupt long waits.
     */
    private suspend fun waitWithWake(waitMs: Long) {
        // The end time is fixed once, so a wake check or slice overshoot never lengthens the total
        // wait.
        val endAt = System.currentTimeMillis() + waitMs
        while (currentCoroutineContext().isActive && System.currentTimeMillis() < endAt) {
            // Clearing the flag here means one notification ends only one wait.
            if (wakeEarly) {
                wakeEarly = false
                return
            }
            val remaining = endAt - System.currentTimeMillis()
            // Slices of at most 1 s let the wake flag be noticed within about a second; e.g. 2500
            // ms left gives 1000, 1000, 500.
            val slice = remaining.coerceAtMost(1000L).coerceAtLeast(1L)
            delay(slice)
        }
    }

    /**
     * Returns false only for an unpaired device, a blank serial, a non-SUCCESS status, no usable
     * server time or an exception; the loop backs off on false.
     */
    suspend fun syncOnce(): Boolean {
        if (!isDevicePaired()) {
            Log.d(TAG, "NTP sync skipped: device is not paired")
            return false
        }

        // Checked before the request so a sync older than 60 s turns SYNCED into DEGRADED even
        // when this attempt fails.
        updateDegradedState()
        val serialNo = getSerialNo()
        if (serialNo.isBlank()) {
            Log.w(TAG, "syncOnce skipped: serial_no missing")
            return false
        }

        // t0 is both the client_time_ms sent and the start of the RTT measurement.
        val t0 = System.currentTimeMillis()
        Log.d(TAG, "NTP sync attempting state=$clockState serial=$serialNo")
        return try {
            val response = NtpSyncRetrofitClient.service.sync(
                NtpSyncRequest(
                    serial_no = serialNo,
                    client_time_ms = t0
                )
            )
            val t1 = System.currentTimeMillis()
            // A missing status reads as empty and is handled as a failure.
            val status = response.get("status")?.asString.orEmpty()
            Log.d(
                TAG,
                "NTP sync request serial=$serialNo baseUrl=${AppConfig.API_BASE_URL} " +
                    "client_time_ms=$t0 state=$clockState response=$response"
            )

            if (status != "SUCCESS") {
                Log.w(TAG, "NTP sync failed: status=$status state=$clockState raw=$response")
                onSyncFailure("http_status")
                return false
            }

            // The time may sit anywhere in the response; findServerTimeMs searches nested objects
            // and arrays.
            val serverTimeMs = findServerTimeMs(response) ?: run {
                Log.w(TAG, "NTP sync failed: server_time_ms not found state=$clockState raw=$response")
                onSyncFailure("missing_server_time")
                return false
            }

            val rttMs = max(0L, t1 - t0)
            // Assumes the server stamped its time halfway through the round trip; e.g. t0 1000, t1
            // 1200, server 5100 gives rtt 200 and offset 5100 + 100 - 1200 = 4000.
            val proposedOffsetMs = serverTimeMs + (rttMs / 2) - t1
            val currentOffsetMs = getOffsetMs()
            val lastLocalMs = getLastSyncLocalMs()

            // A slow reply is dropped but counts as a completed exchange; resetting the jump
            // counters means it also breaks any run of jump proposals.
            if (rttMs > MAX_RTT_MS) {
                consecutiveJumpFilters = 0
                jumpFilterProposals.clear()
                Log.d(
                    TAG,
                    "NTP sync filtered reason=high_rtt state=$clockState " +
                        "proposedOffsetMs=$proposedOffsetMs keptOffsetMs=$currentOffsetMs " +
                        "rttMs=$rttMs serverTimeMs=$serverTimeMs"
                )
                return true
            }

            // A HOLD entered on failed requests sees no connectivity transition, so a reply while
            // the link and the CMS are up re-enters warm-up.
            synchronized(this) {
                if (clockState == NtpClockState.HOLD && wasLinkUp && wasCmsReady) {
                    enterResyncing("sync_restored", RECONNECT_WARMUP_SAMPLES, applyJitter = false)
                }
            }
            // Warm-up samples skip the jump check, since their median replaces the offset anyway.
            val resyncing = clockState == NtpClockState.RESYNCING
            val deltaMs = proposedOffsetMs - currentOffsetMs
            // Accepted when no sync is stored, while resyncing, or within 200 ms; with a kept
            // offset of 4000, 4150 is accepted and 4300 is filtered.
            if (lastLocalMs <= 0L || resyncing || abs(deltaMs) <= MAX_OFFSET_JUMP_MS) {
                consecutiveJumpFilters = 0
                jumpFilterProposals.clear()
                applyValidatedSample(proposedOffsetMs, rttMs, t1)
                return true
            }

            // A jump is not applied at once but remembered, so three like proposals in a row can
            // be adopted as a real clock change.
            addJumpFilterProposal(proposedOffsetMs)
            consecutiveJumpFilters++

            if (consecutiveJumpFilters >= RECOVERY_JUMP_FILTER_COUNT && areRecoveryProposalsStable()) {
                // E.g. kept 0 and proposals 1000, 1050, 1020 give a spread of 50, within 100, so
                // 1020 is saved directly without the per-sync cap.
                val recoveryOffsetMs = median(jumpFilterProposals.toList())
                applyRecoveryOffset(recoveryOffsetMs, rttMs, t1, currentOffsetMs, recoveryOffsetMs - currentOffsetMs)
                return true
            }

            // Three jumps spread by more than 100 ms are dropped together, so the next recovery
            // needs three fresh proposals.
            if (consecutiveJumpFilters >= RECOVERY_JUMP_FILTER_COUNT) {
                consecutiveJumpFilters = 0
                jumpFilterProposals.clear()
                Log.d(
                    TAG,
                    "NTP sync filtered reason=offset_jump_unstable_recovery state=$clockState " +
                        "proposedOffsetMs=$proposedOffsetMs keptOffsetMs=$currentOffsetMs " +
                        "jumpMs=$deltaMs rttMs=$rttMs serverTimeMs=$serverTimeMs"
                )
                return true
            }

            // Fewer than three jumps so far: the kept offset stays and the reply still counts as a
            // success.
            Log.d(
                TAG,
                "NTP sync filtered reason=offset_jump state=$clockState " +
                    "proposedOffsetMs=$proposedOffsetMs keptOffsetMs=$currentOffsetMs " +
                    "jumpMs=$deltaMs rttMs=$rttMs serverTimeMs=$serverTimeMs"
            )
            true
        } catch (e: Exception) {
            // Any exception, including network errors, counts toward the two failures that enter
            // HOLD.
            Log.w(TAG, "NTP sync exception state=$clockState: ${e.message}")
            onSyncFailure("exception")
            false
        }
    }

    /**
     * Reads the stored offset on each call; with no sync ever saved the offset is 0 and local time
     * is returned.
     */
    fun nowServerEstimatedMs(): Long {
        return System.currentTimeMillis() + getOffsetMs()
    }

    fun getOffsetMs(): Long {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_OFFSET_MS, 0L)
    }

    fun getLastSyncLocalMs(): Long {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_SYNC_LOCAL_MS, 0L)
    }

    /**
     * Long.MAX_VALUE when no sync is stored, so every staleness check treats a never-synced device
     * as stale.
     */
    fun getSyncAgeMs(): Long {
        val last = getLastSyncLocalMs()
        return if (last <= 0L) Long.MAX_VALUE else (System.currentTimeMillis() - last)
    }

    /**
     * Adopts a confirmed jump: the median history is reset to this one offset so older offsets
     * from before the jump cannot pull the median back. Only DEGRADED is lifted to SYNCED; other
     * states are kept.
     */
    @Synchronized
    private fun applyRecoveryOffset(
        recoveryOffsetMs: Long,
        rttMs: Long,
        nowLocalMs: Long,
        keptOffsetMs: Long,
        deltaMs: Long
    ) {
        consecutiveJumpFilters = 0
        jumpFilterProposals.clear()
        save(recoveryOffsetMs, nowLocalMs, rttMs)
        recentGoodOffsets.clear()
        recentGoodOffsets.addLast(recoveryOffsetMs)
        if (clockState == NtpClockState.DEGRADED) {
            clockState = NtpClockState.SYNCED
        }
        consecutiveFailures = 0
        Log.d(
            TAG,
            "NTP sync recovery offsetMs=$recoveryOffsetMs keptOffsetMs=$keptOffsetMs " +
                "jumpMs=$deltaMs rttMs=$rttMs state=$clockState"
        )
    }

    /**
     * A three-slot window: the oldest proposal is dropped before the newest is added.
     */
    private fun addJumpFilterProposal(proposedOffsetMs: Long) {
        if (jumpFilterProposals.size >= RECOVERY_JUMP_FILTER_COUNT) {
            jumpFilterProposals.removeFirst()
        }
        jumpFilterProposals.addLast(proposedOffsetMs)
    }

    /**
     * Stable means all three proposals lie within 100 ms of each other, measured as max minus min.
     */
    private fun areRecoveryProposalsStable(): Boolean {
        if (jumpFilterProposals.size < RECOVERY_JUMP_FILTER_COUNT) return false
        val spread = jumpFilterProposals.max() - jumpFilterProposals.min()
        return spread <= RECOVERY_PROPOSAL_SPREAD_MS
    }

    @Synchronized
    private fun applyValidatedSample(proposedOffsetMs: Long, rttMs: Long, nowLocalMs: Long) {
        // Only samples that passed syncOnce's filters arrive here; the state alone decides what is
        // done with them.
        when (clockState) {
            // In HOLD, samples are logged but never applied; a connectivity restore, or a reply
            // while the link and the CMS are up (syncOnce), leaves HOLD.
            NtpClockState.HOLD -> {
                Log.d(
                    TAG,
                    "NTP sync held state=HOLD proposedOffsetMs=$proposedOffsetMs " +
                        "keptOffsetMs=${getOffsetMs()} rttMs=$rttMs"
                )
            }

            NtpClockState.RESYNCING -> {
                // In RESYNCING the offset stays as it was until enough samples are gathered.
                warmupSamples.add(proposedOffsetMs)
                Log.d(
                    TAG,
                    "NTP sync warmup sample=${warmupSamples.size}/${warmupSamplesRequired} " +
                        "proposedOffsetMs=$proposedOffsetMs keptOffsetMs=${getOffsetMs()} rttMs=$rttMs"
                )
                if (warmupSamples.size >= warmupSamplesRequired) {
                    // E.g. samples 4000, 4300, 4100 give a median of 4100; with a kept 3900 the
                    // cap then saves 4000.
                    val medianOffsetMs = median(warmupSamples)
                    warmupSamples.clear()
                    val appliedOffsetMs = applyWithSlewCap(medianOffsetMs)
                    save(appliedOffsetMs, nowLocalMs, rttMs)
                    // The history restarts from the applied value so samples from before the
                    // resync no longer weigh on the median.
                    recentGoodOffsets.clear()
                    recentGoodOffsets.addLast(appliedOffsetMs)
                    clockState = NtpClockState.SYNCED
                    consecutiveJumpFilters = 0
                    jumpFilterProposals.clear()
                    consecutiveFailures = 0
                    Log.d(
                        TAG,
                        "NTP sync resync_complete offsetMs=$appliedOffsetMs " +
                            "medianOffsetMs=$medianOffsetMs rttMs=$rttMs state=SYNCED"
                    )
                }
            }

            NtpClockState.SYNCED, NtpClockState.DEGRADED -> {
                // E.g. history 4000, 4020 plus a new 4190 gives a median of 4020, so one high
                // sample does not move the offset.
                addRecentGoodOffset(proposedOffsetMs)
                val medianOffsetMs = median(recentGoodOffsets.toList())
                val appliedOffsetMs = applyWithSlewCap(medianOffsetMs)
                save(appliedOffsetMs, nowLocalMs, rttMs)
                consecutiveJumpFilters = 0
                jumpFilterProposals.clear()
                if (clockState == NtpClockState.DEGRADED) {
                    clockState = NtpClockState.SYNCED
                }
                consecutiveFailures = 0
                Log.d(
                    TAG,
                    "NTP sync ok offsetMs=$appliedOffsetMs medianOffsetMs=$medianOffsetMs " +
                        "proposedOffsetMs=$proposedOffsetMs rttMs=$rttMs state=$clockState"
                )
            }
        }
    }

    /**
     * Limits each change to 100 ms either way; e.g. current 1000 and target 1350 give 1100. With
     * no stored sync the target is used as is.
     */
    private fun applyWithSlewCap(targetOffsetMs: Long): Long {
        val currentOffsetMs = getOffsetMs()
        val lastLocalMs = getLastSyncLocalMs()
        if (lastLocalMs <= 0L) return targetOffsetMs
        val correctionMs = (targetOffsetMs - currentOffsetMs)
            .coerceIn(-MAX_OFFSET_SLEW_PER_SYNC_MS, MAX_OFFSET_SLEW_PER_SYNC_MS)
        return currentOffsetMs + correctionMs
    }

    private fun addRecentGoodOffset(offsetMs: Long) {
        if (recentGoodOffsets.size >= GOOD_SAMPLES_FOR_MEDIAN) {
            recentGoodOffsets.removeFirst()
        }
        recentGoodOffsets.addLast(offsetMs)
    }

    /**
     * Even sizes average the middle two with integer division, e.g. 10 and 15 give 12; callers
     * here always add a value first, so the empty case does not arise.
     */
    private fun median(values: List<Long>): Long {
        if (values.isEmpty()) return 0L
        val sorted = values.sorted()
        val mid = sorted.size / 2
        return if (sorted.size % 2 == 0) {
            (sorted[mid - 1] + sorted[mid]) / 2
        } else {
            sorted[mid]
        }
    }

    /**
     * A stored sync resumes SYNCED with a three-sample warm-up for later reconnects; none starts
     * RESYNCING, needing one sample.
     */
    private fun restoreClockStateFromPrefs() {
        val lastLocalMs = getLastSyncLocalMs()
        clockState = if (lastLocalMs > 0L) {
            warmupSamplesRequired = RECONNECT_WARMUP_SAMPLES
            NtpClockState.SYNCED
        } else {
            warmupSamplesRequired = BOOT_WARMUP_SAMPLES
            NtpClockState.RESYNCING
        }
        val offsetMs = getOffsetMs()
        // An offset of 0 is not seeded, so the median starts from the first accepted sample.
        if (offsetMs != 0L) {
            recentGoodOffsets.clear()
            recentGoodOffsets.addLast(offsetMs)
        }
        Log.d(
            TAG,
            "NTP clock restored state=$clockState keptOffsetMs=$offsetMs " +
                "syncAgeMs=${getSyncAgeMs()} warmupRequired=$warmupSamplesRequired"
        )
    }

    /**
     * Runs once; seeding the flags from the current network makes the first snapshot compare
     * against real state rather than the defaults.
     */
    private fun registerNetworkListeners() {
        if (networkListenersRegistered) return
        networkListenersRegistered = true
        val networkManager = NetworkManager.getInstance(context)
        wasLinkUp = networkManager.hasLink()
        wasCmsReady = networkManager.isCmsReady()
        networkManager.addSnapshotListener { snapshot ->
            val linkUp = snapshot.linkUp
            val cmsReady = snapshot.reachability == NetworkReachability.CMS_READY
            // Link and CMS are checked separately, so one snapshot may trigger two transitions;
            // enterHold and enterResyncing each ignore a repeat of their own state.
            when {
                wasLinkUp && !linkUp -> enterHold("link_lost")
                !wasLinkUp && linkUp -> onConnectivityRestored("link_restored")
            }
            when {
                wasCmsReady && !cmsReady -> enterHold("cms_lost")
                !wasCmsReady && cmsReady -> onConnectivityRestored("cms_ready")
            }
            wasLinkUp = linkUp
            wasCmsReady = cmsReady
        }
    }

    private fun onConnectivityRestored(reason: String) {
        when {
            // HOLD re-enters warm-up with three samples and 0–5000 ms jitter, which holds back the
            // sync loop's next request. A device that never synced needs one sample and no jitter.
            clockState == NtpClockState.HOLD -> {
                enterResyncing(reason, RECONNECT_WARMUP_SAMPLES, applyJitter = true)
            }

            getLastSyncLocalMs() <= 0L -> {
                enterResyncing(reason, BOOT_WARMUP_SAMPLES, applyJitter = false)
            }

            else -> {
                // A device that synced before and is not in HOLD keeps its state and offset.
                Log.d(
                    TAG,
                    "NTP connectivity restored reason=$reason state=$clockState " +
                        "keptOffsetMs=${getOffsetMs()}"
                )
            }
        }
    }

    /**
     * Keeps the stored offset but drops any partial warm-up; repeated losses are ignored.
     */
    @Synchronized
    private fun enterHold(reason: String) {
        if (clockState == NtpClockState.HOLD) return
        clockState = NtpClockState.HOLD
        warmupSamples.clear()
        Log.d(
            TAG,
            "NTP clock state=HOLD reason=$reason keptOffsetMs=${getOffsetMs()} " +
                "syncAgeMs=${getSyncAgeMs()}"
        )
    }

    /**
     * The early return keeps a second restore from restarting warm-up or drawing a new jitter.
     */
    @Synchronized
    private fun enterResyncing(reason: String, samplesRequired: Int, applyJitter: Boolean) {
        if (clockState == NtpClockState.RESYNCING) return
        clockState = NtpClockState.RESYNCING
        warmupSamples.clear()
        warmupSamplesRequired = samplesRequired
        val jitterMs = if (applyJitter) {
            // The exclusive upper bound plus one makes the jitter range 0 to 5000 ms inclusive.
            Random.nextLong(0L, RESYNC_JITTER_MAX_MS + 1)
        } else {
            0L
        }
        Log.d(
            TAG,
            "NTP clock state=RESYNCING reason=$reason jitterMs=$jitterMs " +
                "warmupRequired=$warmupSamplesRequired keptOffsetMs=${getOffsetMs()}"
        )
        // Zero jitter sets this to now, so the loop's next check does not wait.
        resyncNotBeforeMs = System.currentTimeMillis() + jitterMs
    }

    /**
     * Two consecutive failures enter HOLD; a stale SYNCED state is still marked DEGRADED on any
     * failure.
     */
    private fun onSyncFailure(reason: String) {
        consecutiveFailures++
        if (consecutiveFailures >= CONSECUTIVE_FAILURES_FOR_HOLD) {
            enterHold(reason)
        }
        updateDegradedState()
    }

    /**
     * Only turns SYNCED into DEGRADED, once the last sync is older than 60 s; an applied sample or
     * a recovery turns it back.
     */
    @Synchronized
    private fun updateDegradedState() {
        if (clockState == NtpClockState.HOLD || clockState == NtpClockState.RESYNCING) return
        val syncAgeMs = getSyncAgeMs()
        if (syncAgeMs <= STALE_SYNC_DEGRADED_MS) return
        if (clockState == NtpClockState.DEGRADED) return
        clockState = NtpClockState.DEGRADED
        Log.d(
            TAG,
            "NTP clock state=DEGRADED syncAgeMs=$syncAgeMs keptOffsetMs=${getOffsetMs()}"
        )
    }

    /**
     * 20 s while the stored status is PLAYING, during the post-start window, or while the state is
     * not SYNCED or the sync is stale; 300 s otherwise.
     */
    private fun resolveNextPeriodMs(): Long {
        val status = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_CURRENT_STATUS, "")
            ?.trim()
            ?.uppercase(Locale.ROOT)
        // The status is trimmed and upper-cased, so " playing " also matches.
        if (status == "PLAYING") return PLAYING_PERIOD_MS

        val now = System.currentTimeMillis()
        if (now < fastSyncUntilMs) return PLAYING_PERIOD_MS

        if (clockState == NtpClockState.RESYNCING ||
            clockState == NtpClockState.HOLD ||
            clockState == NtpClockState.DEGRADED ||
            getSyncAgeMs() > STALE_SYNC_DEGRADED_MS
        ) {
            return PLAYING_PERIOD_MS
        }

        return IDLE_PERIOD_MS
    }

    private fun isDevicePaired(): Boolean {
        val pairingStatus = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PAIRING_STATUS, "")
            ?.trim()
            ?.uppercase(Locale.ROOT)
        // The pairing state comes from the shared status key, compared after trimming and
        // upper-casing.
        return pairingStatus == PAIRED_STATUS
    }

    /**
     * apply() writes to disk in the background, but the in-memory values change at once, so the
     * next getOffsetMs already returns the new offset.
     */
    private fun save(offsetMs: Long, syncLocalMs: Long, rttMs: Long) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_OFFSET_MS, offsetMs)
            .putLong(KEY_LAST_SYNC_LOCAL_MS, syncLocalMs)
            .putLong(KEY_LAST_RTT_MS, rttMs)
            .apply()
    }

    /**
     * Tries the stored serial as stored, then the device serial trimmed, then the Android ID; any
     * exception gives an empty string, which syncOnce treats as a skip.
     */
    private fun getSerialNo(): String {
        return try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val stored = prefs.getString("serial_no", "") ?: ""
            if (stored.isNotBlank()) return stored

            val serial = Device.getSerialNumber(context)
            if (!serial.isNullOrBlank()) return serial.trim()

            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Searches depth first: on each object the four known keys in this order, then every entry
     * recursively, and arrays in order; the first value that parses wins, e.g. data.serverTime
     * inside a wrapper object.
     */
    private fun findServerTimeMs(element: JsonElement?): Long? {
        if (element == null || element.isJsonNull) return null

        if (element.isJsonObject) {
            val obj = element.asJsonObject
            val candidates = listOf("server_time_ms", "server_time", "serverTimeMs", "serverTime")
            for (k in candidates) {
                val v = obj.get(k)
                val ms = v?.let { elToLongMs(it) }
                if (ms != null) return ms
            }
            for ((_, value) in obj.entrySet()) {
                val found = findServerTimeMs(value)
                if (found != null) return found
            }
            return null
        }

        if (element.isJsonArray) {
            val arr = element.asJsonArray
            for (i in 0 until arr.size()) {
                val found = findServerTimeMs(arr[i])
                if (found != null) return found
            }
            return null
        }

        return null
    }

    /**
     * Takes numbers or strings that parse as a whole Long; objects, booleans and non-numeric
     * strings give null so the search keeps going.
     */
    private fun elToLongMs(el: JsonElement): Long? {
        if (!el.isJsonPrimitive) return null
        val p = el.asJsonPrimitive
        if (p.isNumber) {
            val n = try { p.asLong } catch (_: Exception) { return null }
            return normalizeToMs(n)
        }
        if (p.isString) {
            val s = p.asString.trim()
            if (s.isEmpty()) return null
            return s.toLongOrNull()?.let { normalizeToMs(it) }
        }
        return null
    }

    /**
     * Values below 100,000,000,000 count as seconds, e.g. 1718086400 becomes 1718086400000, while
     * 1718086400123 is kept.
     */
    private fun normalizeToMs(v: Long): Long {
        // If value looks like seconds, convert to milliseconds.
        return if (v < 100_000_000_000L) v * 1000L else v
    }

    companion object {
        private const val TAG = "NtpSyncManager"
        private const val PREFS = "device_prefs"
        private const val KEY_OFFSET_MS = "ntp_offset_ms"
        private const val KEY_LAST_SYNC_LOCAL_MS = "ntp_last_sync_local_ms"
        private const val KEY_LAST_RTT_MS = "ntp_last_rtt_ms"
        private const val KEY_CURRENT_STATUS = "current_status"
        private const val KEY_PAIRING_STATUS = "status"
        private const val PAIRED_STATUS = "PAIRED"

        /**
         * The short period is shared by playback, the post-start window and every non-SYNCED
         * state.
         */
        private const val PLAYING_PERIOD_MS = 20_000L
        private const val IDLE_PERIOD_MS = 300_000L
        private const val POST_BOOT_FAST_SYNC_MS = 180_000L
        /** Maximum request RTT allowed for offset calculation. */
        private const val MAX_RTT_MS = 500L
        /** Maximum allowed change in offset between consecutive syncs (spike guard). */
        private const val MAX_OFFSET_JUMP_MS = 200L
        /** Maximum correction applied per accepted sync sample. */
        private const val MAX_OFFSET_SLEW_PER_SYNC_MS = 100L
        /** Consecutive spike samples required before treating as a jump recovery. */
        private const val RECOVERY_JUMP_FILTER_COUNT = 3
        /** Warm-up samples when no previous sync is stored. */
        private const val BOOT_WARMUP_SAMPLES = 1
        /** Include three-sample warm-up after reconnect. */
        private const val RECONNECT_WARMUP_SAMPLES = 3
        /** Keep last good offsets for median of N good samples. */
        private const val GOOD_SAMPLES_FOR_MEDIAN = 3
        private const val RESYNC_JITTER_MAX_MS = 5_000L
        private const val CONSECUTIVE_FAILURES_FOR_HOLD = 2
        private const val STALE_SYNC_DEGRADED_MS = 60_000L
        private const val RECOVERY_PROPOSAL_SPREAD_MS = 100L
        private const val BACKOFF_BASE_MS = 1_000L
        private const val BACKOFF_MAX_MS = 60_000L

        /**
         * Double-checked locking yields one instance per process; the application context keeps no
         * activity alive.
         */
        @Volatile private var INSTANCE: NtpSyncManager? = null

        fun getInstance(context: Context): NtpSyncManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: NtpSyncManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
}
