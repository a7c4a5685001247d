/*
 * Holds a reply with a status string and a message that may be null.
 */
package me.selvenia.nsignage.model.data

data class PlaybackLogUploadResponse(
    val status: String,
    val message: String?
)
