/*
 * Reply to a cache-list callback: a status string and an optional message.
 */
package me.selvenia.nsignage.model.data

data class DeviceCacheListCallbackResponse(
    val status: String,
    val message: String? = null,
)
