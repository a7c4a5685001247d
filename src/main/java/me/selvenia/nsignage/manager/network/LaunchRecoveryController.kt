/*
 * Makes up to five onRetry calls on the given scope, waiting 5, 10, 20, 30 and then 60 seconds
 * before each one. It stops early when shouldStop returns true or the job is cancelled.
 */
package me.selvenia.nsignage.manager.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LaunchRecoveryController(
    private val scope: CoroutineScope,
    private val shouldStop: () -> Boolean,
    private val onRetry: () -> Unit,
) {
    private var job: Job? = null

    fun start() {
        // A second start while a run is active is ignored, so an ongoing schedule never restarts
        // from the 5-second delay.
        if (job?.isActive == true) {
            return
        }

        job = scope.launch {
            // Backoff delays before each retry attempt
            for (delayMs in longArrayOf(5_000L, 10_000L, 20_000L, 30_000L, 60_000L)) {
                delay(delayMs)
                if (!isActive || shouldStop()) {
                    return@launch
                }
                onRetry()
                if (shouldStop()) {
                    return@launch
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}
