package me.selvenia.nsignage.model.data.room

/**
 * Id defaults to 0 so new logs can omit it, but data-class equality still compares it.
 */
data class DeviceRawLog(
    val device_raw_log_id: Int = 0,

    val serial_no : String,
    val event_id: String,          // 로그 이벤트 식별자
    val event_type: String,        // 이벤트 타입
    val event_category: String,    // 이벤트 분류
    val event_timestamp: Long,     // 이벤트 발생 시각
    val event_description: String,
    val severity_level: String,    // 긴급성
    val created_at: Long,
)
