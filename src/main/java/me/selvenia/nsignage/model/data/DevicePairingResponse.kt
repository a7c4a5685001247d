package me.selvenia.nsignage.model.data

// 機器配對回應
data class DevicePairingResponse(
    val status: String,
    val message: String?,
)
