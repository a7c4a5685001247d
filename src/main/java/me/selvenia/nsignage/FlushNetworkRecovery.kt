package me.selvenia.nsignage

/**
 * Flush device WebSocket / prefetch recovery paths after network recovery.
 */
suspend fun NSignageApplication.flushNetworkRecovery() {
    // A null manager fails this check, and the connect call then does nothing.
    if (socketManager?.isWebSocketConnected() != true) {
        socketManager?.connect()
    }
    prefetchCoordinator?.flushPending()
}
