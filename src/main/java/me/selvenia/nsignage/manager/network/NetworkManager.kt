/*
 * Keeps one process-wide view of link state and CMS reachability, refreshed whenever Android
 * reports a change on a Wi-Fi or Ethernet network with internet capability, or the socket state is
 * set. Each refresh runs on an IO coroutine under a mutex: the evaluator produces a raw snapshot,
 * finalizeSnapshot folds in the socket flag to pick the reachability, and applySnapshot publishes
 * it. Subscribers then get the new snapshot, plus edge events on the main thread when the link or
 * CMS_READY state flips. After cleanup, the scope is cancelled, so no further refreshes or
 * dispatches run on that instance.
 */
package me.selvenia.nsignage.manager.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log

import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import me.selvenia.nsignage.config.AppConfig
import me.selvenia.nsignage.manager.logging.DeviceLoggingManager
import me.selvenia.nsignage.model.data.ConnectionType
import me.selvenia.nsignage.model.data.NetworkReachability
import me.selvenia.nsignage.model.data.ReachabilitySnapshot

/**
 * Real-time CMS reachability + link state.
 *
 * [ReachabilityEvaluator] produces the raw snapshots for the configured deployment mode.
 */
class NetworkManager private constructor(private val context: Context) {

    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val deviceLoggingManager = DeviceLoggingManager.getInstance(context)
    private val evaluator = ReachabilityEvaluator(context, AppConfig.deploymentMode)
    /**
     * SupervisorJob keeps one failed child, such as a logging call, from cancelling the scope and
     * stopping later refreshes.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Serializes refreshes so two evaluations never run at once and previous/next comparisons in
     * applySnapshot see a consistent order.
     */
    private val refreshMutex = Mutex()

    /**
     * Trigger of the refresh still to run inside the locked loop of performRefresh; null means
     * nothing is pending.
     */
    @Volatile
    private var coalescedRefreshTrigger: String? = null

    /**
     * Written from setSocketConnected and read in finalizeSnapshot, where it can stand in for a
     * failed socket probe.
     */
    @Volatile
    private var socketConnected = false

    @Volatile
    var snapshot: ReachabilitySnapshot = ReachabilitySnapshot(
        reachability = NetworkReachability.NONE,
        linkType = ConnectionType.NONE,
        linkUp = false,
        validatedByOs = false,
        cmsProbeOk = false,
        socketProbeOk = false,
        lastProbeAtMs = 0L,
    )
        private set

    /**
     * Copy-on-write lists let applySnapshot iterate while other threads add or remove listeners,
     * without a ConcurrentModificationException.
     */
    private val cmsReadyListeners = CopyOnWriteArrayList<() -> Unit>()
    private val cmsLostListeners = CopyOnWriteArrayList<() -> Unit>()
    private val linkRestoredListeners = CopyOnWriteArrayList<() -> Unit>()
    private val linkLostListeners = CopyOnWriteArrayList<() -> Unit>()
    private val snapshotListeners = CopyOnWriteArrayList<(ReachabilitySnapshot) -> Unit>()

    private var connectivityCallback: ConnectivityManager.NetworkCallback? = null

    fun hasLink(): Boolean = snapshot.linkUp
    fun isCmsReady(): Boolean = snapshot.reachability == NetworkReachability.CMS_READY
    fun isLocalOnly(): Boolean = snapshot.reachability == NetworkReachability.LOCAL_ONLY
    /**
     * Internet here means the full CMS_READY state, not just an up link.
     */
    fun hasInternet(): Boolean = isCmsReady()
    fun isConnected(): Boolean = snapshot.linkUp
    fun getConnectionType(): ConnectionType = snapshot.linkType
    fun isWifiConnected(): Boolean = snapshot.linkType == ConnectionType.WIFI
    fun isEthernetConnected(): Boolean = snapshot.linkType == ConnectionType.ETHERNET
    /**
     * True for both LOCAL_ONLY and NONE, so a device with a working link but no CMS counts as
     * offline.
     */
    fun isOfflineMode(): Boolean = snapshot.reachability != NetworkReachability.CMS_READY

    /**
     * Monitoring starts before the first evaluation so a change during the initial probe still
     * queues a refresh.
     */
    init {
        startMonitoring()
        scope.launch {
            performRefresh("init")
        }
    }

    fun setSocketConnected(connected: Boolean) {
        // Skips a refresh when the flag is unchanged, so repeated calls with the same value cost
        // nothing.
        if (socketConnected == connected) return
        socketConnected = connected
        refreshReachability(if (connected) "socket_connected" else "socket_disconnected")
    }

    fun addCmsReadyListener(listener: () -> Unit) {
        cmsReadyListeners.add(listener)
        // Fires at once for a late subscriber when the CMS is already ready, since applySnapshot
        // only fires on the edge into CMS_READY.
        if (snapshot.reachability == NetworkReachability.CMS_READY) {
            dispatchOnMain(listener)
        }
    }

    fun removeCmsReadyListener(listener: () -> Unit) { cmsReadyListeners.remove(listener) }

    /**
     * No immediate call here: a lost event only comes from a later transition out of CMS_READY.
     */
    fun addCmsLostListener(listener: () -> Unit) { cmsLostListeners.add(listener) }
    fun removeCmsLostListener(listener: () -> Unit) { cmsLostListeners.remove(listener) }

    fun addLinkRestoredListener(listener: () -> Unit) {
        linkRestoredListeners.add(listener)
        // Same late-subscriber rule as the CMS-ready listener, keyed on the current linkUp.
        if (snapshot.linkUp) dispatchOnMain(listener)
    }

    fun removeLinkRestoredListener(listener: () -> Unit) { linkRestoredListeners.remove(listener) }

    fun addLinkLostListener(listener: () -> Unit) { linkLostListeners.add(listener) }
    fun removeLinkLostListener(listener: () -> Unit) { linkLostListeners.remove(listener) }

    /**
     * The current snapshot is delivered at once. Before the first evaluation finishes, this is the
     * initial NONE snapshot with lastProbeAtMs 0.
     */
    fun addSnapshotListener(listener: (ReachabilitySnapshot) -> Unit) {
        snapshotListeners.add(listener)
        dispatchSnapshotOnMain(listener, snapshot)
    }

    fun removeSnapshotListener(listener: (ReachabilitySnapshot) -> Unit) {
        snapshotListeners.remove(listener)
    }

    /**
     * Fire-and-forget. The refresh waits its turn on refreshMutex inside the scope.
     */
    fun refreshReachability(trigger: String) {
        scope.launch {
            performRefresh(trigger)
        }
    }

    /**
     * Runs in the caller's coroutine and returns only after this refresh has been evaluated and
     * applied.
     */
    suspend fun refreshReachabilityAndAwait(trigger: String) {
        performRefresh(trigger)
    }

    /**
     * Each caller takes the lock, stores its trigger, then loops until the pending trigger is
     * null. An exception is logged and the loop continues, so one failed evaluation leaves the
     * previous snapshot in place.
     */
    private suspend fun performRefresh(trigger: String) {
        refreshMutex.withLock {
            coalescedRefreshTrigger = trigger
            while (true) {
                val effectiveTrigger = coalescedRefreshTrigger ?: break
                coalescedRefreshTrigger = null
                try {
                    val previous = snapshot
                    val raw = evaluator.evaluate()
                    val next = finalizeSnapshot(raw)
                    applySnapshot(previous, next, effectiveTrigger)
                } catch (e: Exception) {
                    Log.e(TAG, "performRefresh failed trigger=$effectiveTrigger", e)
                }
            }
        }
    }

    /**
     * With the link down, the evaluator's snapshot is used as is. Otherwise the socket counts as
     * up if either the probe or socketConnected says so. For example, cmsProbeOk=true,
     * socketProbeOk=false, socketConnected=true gives CMS_READY with socketProbeOk=true. Any
     * failed CMS probe gives LOCAL_ONLY whatever the socket state.
     */
    private fun finalizeSnapshot(raw: ReachabilitySnapshot): ReachabilitySnapshot {
        if (!raw.linkUp) return raw
        val cmsProbe = raw.cmsProbeOk
        val socketOk = raw.socketProbeOk || socketConnected
        return when {
            !cmsProbe -> raw.copy(
                socketProbeOk = socketOk,
                reachability = NetworkReachability.LOCAL_ONLY,
            )
            // Reaching this branch means the CMS probe passed. lastError is cleared only in the
            // CMS_READY result.
            socketOk -> raw.copy(
                socketProbeOk = true,
                reachability = NetworkReachability.CMS_READY,
                lastError = null,
            )
            else -> raw.copy(
                socketProbeOk = false,
                reachability = NetworkReachability.LOCAL_ONLY,
            )
        }
    }

    private fun startMonitoring() {
        // All three callbacks only queue a refresh. The evaluator, not the callback's network or
        // capabilities, decides the new state.
        connectivityCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                refreshReachability("onAvailable")
            }
            override fun onLost(network: Network) {
                refreshReachability("onLost")
            }
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                refreshReachability("onCapabilitiesChanged")
            }
        }

        // Several transport types match any one of them, so the callbacks cover Wi-Fi or Ethernet
        // networks that declare internet capability.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .build()

        connectivityManager.registerNetworkCallback(request, connectivityCallback!!)
    }

    private fun applySnapshot(
        previous: ReachabilitySnapshot,
        next: ReachabilitySnapshot,
        trigger: String,
    ) {
        // Published before any listener is scheduled, so a listener that reads snapshot sees the
        // same value it was given.
        snapshot = next

        val stateChanged = previous.reachability != next.reachability
        val linkChanged = previous.linkUp != next.linkUp
        // Logging and the device event are limited to reachability or link changes, while snapshot
        // listeners below hear every refresh.
        if (stateChanged || linkChanged) {
            Log.d(
                TAG,
                "Reachability $trigger: ${previous.reachability} -> ${next.reachability} " +
                    "link=${next.linkUp} cms=${next.cmsProbeOk} socket=${next.socketProbeOk}",
            )
            // Logged on a separate coroutine so the device event does not hold refreshMutex.
            scope.launch {
                deviceLoggingManager.logEvent(
                    serialNumber = getSerialNumber(),
                    eventType = "NETWORK_REACHABILITY_CHANGE",
                    eventCategory = "NETWORK",
                    eventDescription = "Reachability ${previous.reachability} -> ${next.reachability} " +
                        "trigger=$trigger cms=${next.cmsProbeOk} socket=${next.socketProbeOk}",
                    severityLevel = "INFO",
                )
            }
        }

        for (listener in snapshotListeners) {
            dispatchSnapshotOnMain(listener, next)
        }

        // Edge-triggered: nothing is sent when linkUp is the same before and after.
        if (!previous.linkUp && next.linkUp) {
            for (listener in linkRestoredListeners) {
                dispatchOnMain(listener)
            }
        } else if (previous.linkUp && !next.linkUp) {
            for (listener in linkLostListeners) {
                dispatchOnMain(listener)
            }
        }

        // Moving between LOCAL_ONLY and NONE fires neither CMS listener, since only entering or
        // leaving CMS_READY counts.
        if (previous.reachability != NetworkReachability.CMS_READY &&
            next.reachability == NetworkReachability.CMS_READY
        ) {
            for (listener in cmsReadyListeners) {
                dispatchOnMain(listener)
            }
        } else if (previous.reachability == NetworkReachability.CMS_READY &&
            next.reachability != NetworkReachability.CMS_READY
        ) {
            for (listener in cmsLostListeners) {
                dispatchOnMain(listener)
            }
        }
    }

    /**
     * Each listener gets its own main-thread coroutine and its exceptions are caught, so one
     * failing listener does not stop the others.
     */
    private fun dispatchOnMain(listener: () -> Unit) {
        scope.launch(Dispatchers.Main) {
            try {
                listener()
            } catch (e: Exception) {
                Log.e(TAG, "Listener error", e)
            }
        }
    }

    private fun dispatchSnapshotOnMain(listener: (ReachabilitySnapshot) -> Unit, snap: ReachabilitySnapshot) {
        scope.launch(Dispatchers.Main) {
            try {
                listener(snap)
            } catch (e: Exception) {
                Log.e(TAG, "Snapshot listener error", e)
            }
        }
    }

    /**
     * Returns an empty string when the preference is missing or reading it throws.
     */
    private fun getSerialNumber(): String {
        return try {
            context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
                .getString("serial_no", "") ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Cancelling the scope also drops any refresh or listener dispatch not yet run.
     */
    fun cleanup() {
        connectivityCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        cmsReadyListeners.clear()
        cmsLostListeners.clear()
        linkRestoredListeners.clear()
        linkLostListeners.clear()
        snapshotListeners.clear()
        scope.cancel()
    }

    // Deprecated compatibility setters; getters always return null.
    @Deprecated("Use addCmsReadyListener")
    var onReconnected: (() -> Unit)?
        get() = null
        set(value) {
            // Assigning null does nothing, and each non-null assignment adds another listener that
            // no setter removes.
            if (value != null) addCmsReadyListener(value)
        }

    @Deprecated("Use addLinkLostListener")
    var onWentOffline: (() -> Unit)?
        get() = null
        set(value) {
            if (value != null) addLinkLostListener(value)
        }

    @Deprecated("Use addSnapshotListener")
    var onConnectionChanged: ((Boolean, ConnectionType) -> Unit)?
        get() = null
        set(value) {
            if (value != null) {
                // The wrapper lambda is new on each assignment, so removeSnapshotListener cannot
                // remove it later.
                addSnapshotListener { snap -> value(snap.linkUp, snap.linkType) }
            }
        }

    companion object {
        private const val TAG = "NetworkManager"

        @Volatile
        private var INSTANCE: NetworkManager? = null

        /**
         * Double-checked locking keeps a single instance. It stores the application context, so a
         * passed Activity is not held.
         */
        fun getInstance(context: Context): NetworkManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: NetworkManager(context.applicationContext).also { INSTANCE = it }
            }
        }

        /**
         * A later getInstance builds a fresh instance, which registers its callback again and runs
         * a new initial refresh.
         */
        fun cleanup() {
            INSTANCE?.cleanup()
            INSTANCE = null
        }
    }
}
