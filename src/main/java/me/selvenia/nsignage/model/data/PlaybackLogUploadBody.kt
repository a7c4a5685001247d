/*
 * Groups one serial number with a read-only list of PlaybackLogEvent records.
 */
package me.selvenia.nsignage.model.data

data class PlaybackLogUploadBody(
    val serialNumber: String,
    val logs: List<PlaybackLogEvent>
)
