/*
 * Forwards a clear data command to the cache control manager; a null manager skips it.
 */
package me.selvenia.nsignage

import me.selvenia.nsignage.model.data.CacheControlCommandRequest

/**
 * Delegate clear data command.
 */
suspend fun NSignageApplication.clearData(command: CacheControlCommandRequest) {
    deviceCacheControlManager?.handleClearData(command)
}
