package me.selvenia.nsignage.model.data

/**
 * 再起動指示コールバック待ちコマンド
 */
data class PendingRebootCommandCallback(
    val callbackUuid: String,
    val commandId: String,
    val correlationId: String?,
    val receivedAtMs: Long,
    val serialNo: String?,
    val deviceId: Int?
)
