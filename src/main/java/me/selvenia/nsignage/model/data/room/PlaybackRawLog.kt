/*
 * Holds one playback record as an immutable value, where only device_id and created_at must be
 * given and most other fields may be null.
 */
package me.selvenia.nsignage.model.data.room

/**
 * Nothing here derives duration from play_at and ended_at; it is stored as a separate String.
 */
data class PlaybackRawLog(
    val playback_raw_log_id: Int = 0,

    val device_id: Int,                 //디바이스 정보
    val content_id: Int?,
    val playlist_id: Int?,
    val program_id: Int?,
    val template_id: Int?,
    val play_at: Long?,
    val ended_at: Long?,
    val duration: String?,  //재생시간
    val play_status: String?,  //재생상태
    val screen_mode: String?,
    val created_at: Long,
    val play_count: Int = 0
)
