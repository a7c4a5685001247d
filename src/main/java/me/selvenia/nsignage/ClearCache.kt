/*
 * Forwards a clear cache command to the cache control manager; nothing runs when it is null.
 */
package me.selvenia.nsignage

import me.selvenia.nsignage.model.data.CacheControlCommandRequest

/**
 * Delegate clear cache command.
 */
suspend fun NSignageApplication.clearCache(command: CacheControlCommandRequest) {
    deviceCacheControlManager?.handleClearCache(command)
}
