package me.selvenia.nsignage.model.data

// 遠端排程更新資料
data class DeviceScheduleData(
    val serial_no: String,
    val daytimes: List<DeviceDayTime>,
    val command_id: String? = null,
    val correlation_id: String? = null,
    val received_at_ms: Long = 0L,
)
