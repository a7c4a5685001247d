/*
 * Combines the network layer's reachability snapshot with the socket layer's connection flags into
 * one ConnectionState for an on-screen indicator, and pushes each change to registered UI
 * callbacks. The single instance registers listeners on NetworkManager when it is built and also
 * re-evaluates once per second, so updateState runs both on events and on a poll. currentState,
 * lastGreenStateTime and autoHideJob are shared by updateState, the auto-hide coroutine and the
 * callback methods. Once GREEN has held for ten seconds the state is published again with
 * shouldShow false, and leaving GREEN cancels that hide. cleanup detaches the listeners and
 * cancels the scope, after which the instance no longer updates.
 */
package me.selvenia.nsignage.manager.connection

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import me.selvenia.nsignage.manager.network.NetworkManager
import me.selvenia.nsignage.manager.socketio.SocketManager
import me.selvenia.nsignage.model.data.NetworkReachability
import me.selvenia.nsignage.model.data.ReachabilitySnapshot

/**
 * Derives the connection indicator state from NetworkManager's reachability
 * and SocketManager's connection state
 */
class ConnectionStatusManager private constructor(private val context: Context) {
    private val networkManager = NetworkManager.getInstance(context)
    private val socketManager = SocketManager.getInstance(context)
    
    /**
     * SupervisorJob keeps a failure in one child coroutine (the poll loop or an auto-hide) from
     * cancelling the others; only cleanup cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    
    /**
     * Null until the first evaluation; null compares unequal to every status, so the first
     * updateState always publishes.
     */
    private var currentState: ConnectionState? = null
    
    // Green state persistence tracking
    private var lastGreenStateTime: Long = 0L
    /**
     * Held so a pending hide can be cancelled when GREEN ends, when it is rescheduled or when the
     * last observer leaves.
     */
    private var autoHideJob: Job? = null

    // Observer callbacks for UI updates
    private val stateChangeCallbacks = mutableListOf<(ConnectionState) -> Unit>()

    // Kept as a property so the same instance can be removed in cleanup()
    private val snapshotListener: (ReachabilitySnapshot) -> Unit = { _ ->
        updateState()
    }
    /**
     * One lambda instance is registered for four edge events, so each remove call in cleanup
     * matches what was added.
     */
    private val edgeListener: () -> Unit = { updateState() }
    
    companion object {
        private const val TAG = "ConnectionStatusManager"
        private const val GREEN_STABLE_DURATION_MS = 10_000L
        
        @Volatile
        private var instance: ConnectionStatusManager? = null
        
        /**
         * Get the singleton instance
         */
        fun getInstance(context: Context): ConnectionStatusManager {
            // Double-checked locking; the application context is stored so the singleton does not
            // hold on to an Activity.
            return instance ?: synchronized(this) {
                instance ?: ConnectionStatusManager(context.applicationContext).also { instance = it }
            }
        }
        
        /**
         * Cleanup singleton instance
         */
        fun cleanup() {
            // The instance is cleaned up and then cleared, so the next getInstance builds a fresh
            // manager that registers its listeners again.
            instance?.cleanup()
            instance = null
        }
    }

    init {
        // Monitoring starts at construction, so calling getInstance alone attaches the listeners
        // and starts the poll.
        startMonitoring()
    }

    /**
     * Start monitoring NetworkManager's reachability events plus a once-per-second poll
     */
    private fun startMonitoring() {
        networkManager.addSnapshotListener(snapshotListener)
        networkManager.addCmsReadyListener(edgeListener)
        networkManager.addCmsLostListener(edgeListener)
        networkManager.addLinkRestoredListener(edgeListener)
        networkManager.addLinkLostListener(edgeListener)

        // The poll picks up socket changes, which have no listener here, and runs until the scope
        // is cancelled.
        scope.launch {
            while (isActive) {
                updateState()
                delay(1_000)
            }
        }
    }

    /**
     * Update connection status from the ReachabilitySnapshot and socket state.
     */
    private fun updateState() {
        val snapshot = networkManager.snapshot
        val isWebSocketConnected = socketManager.isWebSocketConnected()
        val isConnecting = socketManager.isConnecting()
        val isRetrying = socketManager.allowsReconnection()

        // Branch order matters: a down link always wins, and GREEN needs both CMS_READY and a
        // connected socket. For example, CMS_READY with the socket connecting gives YELLOW, and
        // CMS_READY with the socket neither connected, connecting nor retrying falls through to
        // RED.
        val status = when {
            !snapshot.linkUp -> ConnectionStatus.RED
            snapshot.reachability == NetworkReachability.CMS_READY && isWebSocketConnected -> ConnectionStatus.GREEN
            snapshot.linkUp && (
                snapshot.reachability == NetworkReachability.LOCAL_ONLY ||
                isConnecting ||
                (isRetrying && !isWebSocketConnected)
            ) -> ConnectionStatus.YELLOW
            else -> ConnectionStatus.RED
        }

        // The published isRetrying mirrors YELLOW rather than the socket's reconnection flag.
        val resolvedIsRetrying = (status == ConnectionStatus.YELLOW)
        // While GREEN holds, an earlier hide (shouldShow false) is kept so the per-second poll
        // does not show the indicator again; entering GREEN or any other status shows it.
        val resolvedShouldShow = if (status == ConnectionStatus.GREEN) {
            if (currentState?.status == ConnectionStatus.GREEN) {
                currentState?.shouldShow != false
            } else {
                true
            }
        } else {
            true
        }

        // Attempts are fixed at 0 and the maximum at Int.MAX_VALUE; no attempt count is tracked
        // here.
        val newState = ConnectionState(
            status = status,
            isRetrying = resolvedIsRetrying,
            connectionAttempts = 0,
            maxAttempts = Int.MAX_VALUE,
            shouldShow = resolvedShouldShow
        )

        // The attempt fields never vary, so comparing these three is enough; repeated polls with
        // the same result publish nothing.
        val stateChanged = currentState?.status != status ||
            currentState?.isRetrying != resolvedIsRetrying ||
            currentState?.shouldShow != resolvedShouldShow
        val wasGreen = currentState?.status == ConnectionStatus.GREEN
        val isNowGreen = status == ConnectionStatus.GREEN

        if (stateChanged) {
            currentState = newState

            // Only the transition into GREEN stamps the time and schedules a hide; staying GREEN
            // leaves any running timer alone.
            if (isNowGreen && !wasGreen) {
                lastGreenStateTime = System.currentTimeMillis()
                scheduleAutoHide()
            } else if (!isNowGreen) {
                cancelAutoHide()
                lastGreenStateTime = 0L
            }

            // Each callback's exception is logged, so one failing observer does not stop the rest
            // or the poll loop.
            stateChangeCallbacks.forEach { callback ->
                try {
                    callback(newState)
                } catch (e: Exception) {
                    Log.e(TAG, "Error in state change callback", e)
                }
            }

            Log.d(TAG, "Connection state changed: $status (retrying: $resolvedIsRetrying, show: $resolvedShouldShow)")
        }
    }

    /**
     * Schedule auto-hide for green indicator after 10 seconds
     */
    private fun scheduleAutoHide() {
        cancelAutoHide()

        val currentTime = System.currentTimeMillis()
        // On entry to GREEN the stamp was just set, so about 10000 ms remain; when an observer
        // arrives after 12 s of GREEN, remainingTime is -2000 and the hide happens at once.
        val stableDuration = currentTime - lastGreenStateTime
        val remainingTime = GREEN_STABLE_DURATION_MS - stableDuration

        if (remainingTime > 0) {
            autoHideJob = scope.launch {
                delay(remainingTime)
                
                // Status is checked again after the delay because GREEN may have ended while this
                // coroutine waited.
                if (currentState?.status == ConnectionStatus.GREEN) {
                    // Only shouldShow changes; updateState then keeps it false for as long as
                    // GREEN lasts.
                    val hiddenState = currentState!!.copy(shouldShow = false)
                    currentState = hiddenState
                    
                    stateChangeCallbacks.forEach { callback ->
                        try {
                            callback(hiddenState)
                        } catch (e: Exception) {
                            Log.e(TAG, "Error in state change callback", e)
                        }
                    }
                    
                    Log.d(TAG, "Auto-hiding green indicator after 10 seconds")
                }
            }
        } else {
            if (currentState?.status == ConnectionStatus.GREEN) {
                val hiddenState = currentState!!.copy(shouldShow = false)
                currentState = hiddenState
                
                stateChangeCallbacks.forEach { callback ->
                    try {
                        callback(hiddenState)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error in state change callback", e)
                    }
                }
                
                Log.d(TAG, "Auto-hiding green indicator immediately (already stable)")
            }
        }
    }

    /**
     * Cancel pending auto-hide
     */
    private fun cancelAutoHide() {
        autoHideJob?.cancel()
        autoHideJob = null
    }

    /**
     * Set connection state change callback for UI updates
     */
    fun setStateChangeCallback(callback: (ConnectionState) -> Unit) {
        synchronized(stateChangeCallbacks) {
            // A repeated registration is ignored; a new observer gets the current state
            // immediately rather than waiting for the next change.
            if (callback !in stateChangeCallbacks) {
                stateChangeCallbacks.add(callback)
                currentState?.let { callback(it) }
                // An auto-hide dropped when the last observer left is scheduled again.
                if (currentState?.status == ConnectionStatus.GREEN && currentState?.shouldShow == true && autoHideJob == null) {
                    scheduleAutoHide()
                }
            }
        }
    }

    /**
     * Remove specific connection state change callback, or all of them when null
     */
    fun removeStateChangeCallback(callback: ((ConnectionState) -> Unit)? = null) {
        synchronized(stateChangeCallbacks) {
            if (callback != null) {
                stateChangeCallbacks.remove(callback)
            } else {
                stateChangeCallbacks.clear()
            }
            // With no observers left, any pending auto-hide is dropped; the next observer
            // schedules it again.
            if (stateChangeCallbacks.isEmpty()) {
                cancelAutoHide()
            }
        }
    }

    /**
     * Get current connection state
     */
    fun getCurrentState(): ConnectionState? {
        // May be null right after getInstance, until the first evaluation has run.
        return currentState
    }

    /**
     * Cleanup all resources
     */
    fun cleanup() {
        networkManager.removeSnapshotListener(snapshotListener)
        networkManager.removeCmsReadyListener(edgeListener)
        networkManager.removeCmsLostListener(edgeListener)
        networkManager.removeLinkRestoredListener(edgeListener)
        networkManager.removeLinkLostListener(edgeListener)
        // Passing no callback clears every observer, which also cancels any pending hide.
        removeStateChangeCallback()
        // Cancels the poll loop and any auto-hide coroutine; the companion cleanup also drops the
        // instance so it is not handed out again.
        scope.cancel()
    }
}
