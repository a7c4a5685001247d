/*
 * Uploads a local file to a caller-supplied URL with one HTTP PUT, using a single shared instance.
 * The upload client keeps the shared OkHTTPManager client's settings but raises the read and write
 * timeouts to ten minutes. Any thrown exception or non-2xx status is returned as a failed Result
 * instead of being thrown.
 */
package me.selvenia.nsignage.manager.network

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

class PresignedUploadManager private constructor() {
    private val uploadClient: OkHttpClient by lazy {
        OkHTTPManager.getInstance().httpClient.newBuilder()
            .writeTimeout(10, TimeUnit.MINUTES)
            .readTimeout(10, TimeUnit.MINUTES)
            .build()
    }

    suspend fun upload(
        url: String,
        file: File,
        contentType: String = "application/gzip",
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url(url)
                .put(file.asRequestBody(contentType.toMediaType()))
                .build()

            uploadClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    error("Upload failed: HTTP ${response.code}")
                }
            }
        }
    }

    companion object {
        @Volatile
        private var instance: PresignedUploadManager? = null

        /**
         * The volatile field lets the fast path skip the lock, and the second null check inside
         * the lock stops two threads from each creating an instance.
         */
        fun getInstance(): PresignedUploadManager = instance ?: synchronized(this) {
            instance ?: PresignedUploadManager().also { instance = it }
        }
    }
}
