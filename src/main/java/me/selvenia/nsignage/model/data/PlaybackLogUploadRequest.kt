/*
 * Pairs a device serial number with the playback log events to upload.
 */
package me.selvenia.nsignage.model.data

data class PlaybackLogUploadRequest(
    val serial_no: String,
    val logs: List<PlaybackLogEvent>
)
