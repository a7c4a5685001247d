package me.selvenia.nsignage

import me.selvenia.nsignage.model.data.CacheControlCommandRequest

/**
 * Handle cache control commands from server via socket
 */
suspend fun NSignageApplication.handleCacheControlCommand(command: CacheControlCommandRequest) {
    // Suspends until the cache manager finishes; the command is passed through unchanged.
    deviceCacheControlManager?.handleCacheList(command)
}
