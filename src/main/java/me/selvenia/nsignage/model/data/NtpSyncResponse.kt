package me.selvenia.nsignage.model.data

import com.google.gson.JsonElement

/**
 * NTP同期APIレスポンス
 */
data class NtpSyncResponse(
    val status: String,
    val data: JsonElement? = null,
    val message: String? = null,
    val code: Int? = null
)
