/*
 * Uploads a JPEG screenshot as a multipart form to a fixed endpoint and returns the image URL the
 * server reports. uploadScreenshot builds the form, sends it with a blocking OkHttp call and
 * passes a successful body to parseImageUrl. HTTP errors, unparsable replies and thrown exceptions
 * all come back as a failed Result instead of being thrown.
 */
package me.selvenia.nsignage.service

import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.selvenia.nsignage.manager.network.OkHTTPManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

class ScreenshotUploadService {
    private val httpClient = OkHTTPManager.getInstance().httpClient

    /**
     * Runs on Dispatchers.IO because execute() below blocks the calling thread.
     */
    suspend fun uploadScreenshot(
        file: File,
        serialNumber: String,
        dashboardId: String?
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            // The part is always labelled image/jpeg, whatever the file's actual format.
            val imageBody = file.asRequestBody("image/jpeg".toMediaType())

            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("image", file.name, imageBody)
                .addFormDataPart("serial_no", serialNumber)
                .apply {
                    // An empty dashboardId is treated like null, so the field is left out
                    // entirely.
                    if (!dashboardId.isNullOrEmpty()) {
                        addFormDataPart("dashboard_id", dashboardId)
                    }
                }
                .build()

            val request = Request.Builder()
                .url("https://uploads.example/content/screenshot-upload")
                .post(requestBody)
                .build()

            // Integer division truncates, so a 1500-byte file logs as 1KB.
            val fileSizeKB = file.length() / 1024

            Log.d(TAG, "Uploading to: ${request.url}")
            Log.d(TAG, "File size: ${fileSizeKB}KB (${file.length()} bytes)")
            Log.d(TAG, "Serial number: $serialNumber")

            val response = httpClient.newCall(request).execute()

            if (response.isSuccessful) {
                // string() consumes the body, so it is read once and kept for both logging and
                // parsing.
                val responseBody = response.body?.string()
                Log.d(TAG, "Upload response: $responseBody")

                // Parse the response to get image URL
                val imageUrl = parseImageUrl(responseBody)
                // A 2xx response still yields a failure when the reply lacks a usable URL.
                if (imageUrl != null) {
                    Result.success(imageUrl)
                } else {
                    Result.failure(Exception("Failed to parse image URL from response"))
                }
            } else {
                val errorBody = response.body?.string()
                Log.e(TAG, "Upload failed: ${response.code}")
                Log.e(TAG, "Error response: $errorBody")
                Result.failure(Exception("Upload failed: ${response.code} - $errorBody"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error uploading screenshot", e)
            Result.failure(e)
        }
    }

    private fun parseImageUrl(responseBody: String?): String? {
        return try {
            // A null body becomes an empty string, which JSONObject rejects; the catch below turns
            // that into null.
            val json = JSONObject(responseBody ?: "")
            // Expects a reply such as {"status":"SUCCESS","data":"..."}, returning data as the
            // URL. Any other status gives null, and a missing key throws into the catch.
            if (json.getString("status") == "SUCCESS") {
                json.getString("data")
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing response", e)
            null
        }
    }

    companion object {
        private const val TAG = "ScreenshotUpload"
    }
}
