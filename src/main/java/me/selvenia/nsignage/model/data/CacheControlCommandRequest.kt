package me.selvenia.nsignage.model.data

/** Cache control command with the time it was received. */
data class CacheControlCommandRequest(
    val serialNo: String?,
    val deviceId: Int?,
    val commandId: String,
    val correlationId: String?,
    val dashboardId: String? = null,
    val receivedAtMs: Long = System.currentTimeMillis(),
)
