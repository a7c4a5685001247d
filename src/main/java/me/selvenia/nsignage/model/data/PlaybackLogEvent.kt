/*
 * One playback log entry; times are held as strings, and only session_id and play_count are
 * non-nullable.
 */
package me.selvenia.nsignage.model.data

data class PlaybackLogEvent(
    val session_id: String,
    val content_id: Int?,
    val program_id: Int?,
    val playlist_id: Int?,
    val template_id: Int?,
    val total_duration: String?,
    val played_at: String?,
    val ended_at: String?,
    val play_status: String?,
    val screen_mode: String?,
    val created_at: String?,
    val play_count: Int
)
