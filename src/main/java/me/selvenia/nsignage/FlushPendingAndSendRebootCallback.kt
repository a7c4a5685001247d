/*
 * Flushes pending prefetch work first, then sends any pending reboot-command callback.
 */
package me.selvenia.nsignage

suspend fun NSignageApplication.flushPendingAndSendRebootCallback() {
    prefetchCoordinator?.flushPending()
    sendPendingRebootCommandCallbackIfExists()
}
