/*
 * Downloads a template element's image into the same image cache that getImageCacheDir also gives
 * the playable image task, and follows the same sequence. That sequence checks the checksum
 * metadata and path containment, reuses a verified cached copy, streams the body, verifies it and
 * trims the cache. Progress is reported per chunk and capped at 99 until the copy ends. An HTTP
 * error, a checksum failure or a path outside the cache is logged with the file name and rethrown.
 */
package me.selvenia.nsignage.manager.content

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import me.selvenia.nsignage.manager.content.FileManager.ChecksumValidation
import me.selvenia.nsignage.model.data.TemplateElement
import okhttp3.Request

private const val TAG = "FileManager"

/**
 * Canonical paths resolve ".." segments and symbolic links, so the test compares real locations;
 * sub/../a.png still passes because it resolves inside the cache.
 */
private fun requireInsideDir(dir: File, file: File) {
    val base = dir.canonicalPath
    val prefix = if (base.endsWith(File.separator)) base else base + File.separator
    if (!file.canonicalPath.startsWith(prefix)) {
        throw Exception("Invalid file name: ${file.name}")
    }
}

internal suspend fun FileManager.downloadTemplateImageTask(
    element: TemplateElement,
    progressCallback: ((Int) -> Unit)?
) {
    val fileName = element.fileName
    val mediaUrl = element.mediaUrl

    try {
        Log.d(TAG, "Downloading template image: $fileName")
        // If this throws, the cache has not been touched yet, and the catch below logs and
        // rethrows.
        requireExpectedChecksum(fileName, element.checkSum, element.checksumAlgorithm)

        val file = File(getImageCacheDir(), fileName)
        requireInsideDir(File(getImageCacheDir(), "."), file)
        
        // If file already exists and has a valid checksum, skip download
        if (file.exists() && isChecksumValid(file, element.checkSum, element.checksumAlgorithm)) {
            Log.d(TAG, "Template image already cached: $fileName")
            progressCallback?.invoke(100)
            return
        }

        if (file.exists()) {
            file.delete()
        }

        val request = Request.Builder().url(mediaUrl).build()
        // execute() blocks until the server responds; an I/O failure throws, and the catch below
        // logs and rethrows it.
        val response = httpClient.newCall(request).execute()

        if (response.isSuccessful) {
            val contentLength = response.body?.contentLength() ?: -1L
            var bytesCopied = 0L

            // A null body ends the call without writing a file or reporting completion.
            val body = response.body ?: return
            body.byteStream().use { inputStream ->
                FileOutputStream(file).use { outputStream ->
                    val buffer = ByteArray(FileManager.BUFFER_SIZE)
                    var bytesRead: Int
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                        bytesCopied += bytesRead
                        // Integer division truncates, so 999 of 1000 bytes gives 99 and 1 of 1000
                        // gives 0.
                        val progress = if (contentLength > 0) {
                            ((bytesCopied * 100) / contentLength).toInt()
                        } else {
                            0
                        }
                        progressCallback?.invoke(progress.coerceIn(0, 99))
                    }
                    // 100 is reported when the stream ends, before verification, so a checksum
                    // failure can still follow it.
                    progressCallback?.invoke(100)
                }
            }

            val checksumResult = verifyFileChecksum(file, element.checkSum, element.checksumAlgorithm)
            if (checksumResult != ChecksumValidation.OK) {
                if (checksumResult == ChecksumValidation.MISMATCH) {
                    val expectedNormalized = normalizeSha256Hex(element.checkSum!!.trim())!!
                    val generatedNormalized = sha256Hex(file)
                    Log.w(
                        TAG,
                        "CHECKSUM_MISMATCH file=${file.name} expected=${shortHash(expectedNormalized)} generated=${shortHash(generatedNormalized)}"
                    )
                } else {
                    logChecksumFailure(file.name, checksumResult, element.checkSum)
                }
                // Deleting the written file keeps an unverified image from passing as a cache hit
                // later.
                file.delete()
                throw Exception(checksumFailureMessage(checksumResult))
            }

            Log.d(TAG, "Template image downloaded: $fileName")
            val cacheSize = getDirectorySize(getImageCacheDir())
            // The cache can exceed this until a later successful download triggers
            // clearOldestImages.
            if (cacheSize > FileManager.MAX_IMAGE_CACHE_SIZE) {
                clearOldestImages()
            }
        } else {
            Log.e(TAG, "Failed to download template image: $fileName, response code: ${response.code}")
            // Closing releases the connection, since no body is consumed on this path.
            response.close()
            throw Exception("HTTP ${response.code}: ${response.message}")
        }
    } catch (e: Exception) {
        Log.e(TAG, "Error downloading template image $fileName", e)
        throw e
    }
}
