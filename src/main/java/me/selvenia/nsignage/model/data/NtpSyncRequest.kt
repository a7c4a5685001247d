package me.selvenia.nsignage.model.data

/** NTP 동기화 요청 */
data class NtpSyncRequest(
    val serial_no: String,
    val client_time_ms: Long
)
