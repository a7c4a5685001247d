package me.selvenia.nsignage

import me.selvenia.nsignage.model.data.CacheControlCommandRequest

/**
 * Handle the cache list command from server via socket
 */
suspend fun NSignageApplication.handleCacheListCommand(command: CacheControlCommandRequest) {
    // Suspends until the cache manager finishes; the command is passed through unchanged.
    deviceCacheControlManager?.handleCacheList(command)
}
