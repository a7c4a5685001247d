package me.selvenia.nsignage.model.data

// 機器上傳日誌回應
data class DeviceLogUploadResponse(
    val status: String,
    val message: String?,
)
