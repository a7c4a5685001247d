package me.selvenia.nsignage.model.data

// 機器上傳日誌請求
data class DeviceLogUploadRequest(
    val serial_no: String,
    val events: List<DeviceLogEvent>,
)
