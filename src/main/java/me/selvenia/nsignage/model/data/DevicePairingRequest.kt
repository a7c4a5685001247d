package me.selvenia.nsignage.model.data

// 機器配對請求
data class DevicePairingRequest(
    val pair_code: String,
    val device_info: DeviceInfoRequest,
)
