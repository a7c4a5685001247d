package me.selvenia.nsignage.service

import com.google.gson.JsonObject
import me.selvenia.nsignage.config.AppConfig
import me.selvenia.nsignage.model.data.NtpSyncRequest
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Time sync call; the reply stays a raw JsonObject because NtpSyncManager reads its fields
 * tolerantly.
 */
object NtpSyncRetrofitClient {
    interface NtpSyncService {
        @POST(AppConfig.NTP_SYNC_ENDPOINT)
        suspend fun sync(@Body request: NtpSyncRequest): JsonObject
    }

    val service: NtpSyncService by lazy { RetrofitClient.retrofit.create(NtpSyncService::class.java) }
}
