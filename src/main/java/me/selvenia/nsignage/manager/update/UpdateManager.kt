/*
 * Fetches an update package into update.apk under the app's external files directory, or internal
 * files when there is none, streaming it through the shared OkHttp client. downloadApk returns at
 * once; the callback later receives progress updates and then onSuccess or onError.
 */
package me.selvenia.nsignage.manager.update

import android.content.Context
import java.io.File
import java.io.IOException
import me.selvenia.nsignage.manager.network.OkHTTPManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

/**
 * Downloads an update APK over the app's OkHttp client, reporting progress; the callbacks come on
 * OkHttp's worker thread.
 */
class UpdateManager private constructor(private val context: Context) {

    interface DownloadCallback {
        fun onProgress(progress: Int)
        fun onSuccess(file: File)
        fun onError(error: String)
    }

    fun downloadApk(url: String, callback: DownloadCallback) {
        // A malformed URL is reported at once on the caller's thread, before any request is made.
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            callback.onError(e.message ?: "Invalid URL")
            return
        }
        OkHTTPManager.getInstance().httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onError(e.message ?: "Download failed")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) return callback.onError("HTTP ${it.code}")
                    // The name is fixed, so each download overwrites the previous file.
                    val file = File(context.getExternalFilesDir(null) ?: context.filesDir, "update.apk")
                    try {
                        val total = it.body!!.contentLength()
                        var done = 0L
                        // Starts at -1 so the first chunk reports, even at 0.
                        var reported = -1
                        it.body!!.byteStream().use { input ->
                            file.outputStream().use { output ->
                                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    output.write(buffer, 0, read)
                                    done += read
                                    // An unknown length (-1) gives no progress until the end.
                                    val progress = if (total > 0) (done * 100 / total).toInt() else 0
                                    // With total 2,000,000 and done 500,000 the progress is 25;
                                    // onProgress fires only when this whole percent changes.
                                    if (progress != reported) callback.onProgress(progress).also { reported = progress }
                                }
                            }
                        }
                    } catch (e: IOException) {
                        // The partial file is removed, so a failed download leaves no truncated
                        // package behind.
                        file.delete()
                        return callback.onError(e.message ?: "Download failed")
                    }
                    callback.onSuccess(file)
                }
            }
        })
    }

    companion object {
        @Volatile
        private var instance: UpdateManager? = null

        fun getInstance(context: Context): UpdateManager =
            instance ?: synchronized(this) {
                instance ?: UpdateManager(context.applicationContext).also { instance = it }
            }
    }
}
