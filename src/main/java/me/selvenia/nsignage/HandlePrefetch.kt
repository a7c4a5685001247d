/*
 * Forwards prefetch socket data to the prefetch coordinator, and does nothing when there is none.
 */
package me.selvenia.nsignage

import me.selvenia.nsignage.model.data.PrefetchSocketData

suspend fun NSignageApplication.handlePrefetch(data: PrefetchSocketData) {
    prefetchCoordinator?.handlePrefetch(data)
}
