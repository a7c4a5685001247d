/*
 * Fetches one playable's image into the image cache and reuses a cached copy whose checksum
 * already matches. The steps run in a fixed order: check the checksum metadata, confine the path
 * to the cache directory, test for a cache hit, stream the body into the final file, verify it,
 * then trim the cache. A file that fails verification is deleted and an exception is thrown. Every
 * exception is logged and rethrown to the caller.
 */
package me.selvenia.nsignage.manager.content

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import me.selvenia.nsignage.manager.content.FileManager.ChecksumValidation
import me.selvenia.nsignage.model.data.Playable
import okhttp3.Request

private const val TAG = "FileManager"

/**
 * Throws unless file resolves inside dir after canonicalization; with dir /cache/img, the name
 * ../x.png resolves to /cache/x.png and fails the prefix test.
 */
private fun requireInsideDir(dir: File, file: File) {
    val base = dir.canonicalPath
    // The trailing separator stops a sibling such as /cache/img2/a.png from matching the prefix
    // /cache/img.
    val prefix = if (base.endsWith(File.separator)) base else base + File.separator
    if (!file.canonicalPath.startsWith(prefix)) {
        throw Exception("Invalid file name: ${file.name}")
    }
}

internal suspend fun FileManager.downloadImageTask(
    playable: Playable,
    progressCallback: ((Int) -> Unit)?
) {
    // A playable without a content item returns quietly, with no progress callback and no
    // exception.
    val contentItem = playable.contentItem ?: return
    val fileName = contentItem.file_name
    val mediaUrl = contentItem.media_url

    try {
        Log.d(TAG, "Downloading image: $fileName")
        requireExpectedChecksum(fileName, contentItem.check_sum, contentItem.checksum_algorithm)

        val file = File(getImageCacheDir(), fileName)
        // Appending "." makes the canonical path of the directory itself the base of the
        // containment check.
        requireInsideDir(File(getImageCacheDir(), "."), file)
        
        // If file already exists and has a valid checksum, skip download
        if (file.exists() && isChecksumValid(file, contentItem.check_sum, contentItem.checksum_algorithm)) {
            Log.d(TAG, "Image already cached: $fileName")
            progressCallback?.invoke(100)
            return
        }

        // A cached file that failed the checksum test is removed so the copy below starts a fresh
        // file.
        if (file.exists()) {
            file.delete()
        }

        val request = Request.Builder().url(mediaUrl).build()
        val response = httpClient.newCall(request).execute()

        if (response.isSuccessful) {
            val contentLength = response.body?.contentLength() ?: -1L
            var bytesCopied = 0L

            val body = response.body ?: return
            body.byteStream().use { inputStream ->
                FileOutputStream(file).use { outputStream ->
                    val buffer = ByteArray(FileManager.BUFFER_SIZE)
                    var bytesRead: Int
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                        bytesCopied += bytesRead
                        // With contentLength 2000 and 1500 bytes copied this gives 75. An unknown
                        // length of -1 reports 0 for every chunk.
                        val progress = if (contentLength > 0) ((bytesCopied * 100) / contentLength).toInt() else 0
                        progressCallback?.invoke(progress.coerceIn(0, 99))
                    }
                    progressCallback?.invoke(100)
                }
            }

            val checksumResult = verifyFileChecksum(file, contentItem.check_sum, contentItem.checksum_algorithm)
            if (checksumResult != ChecksumValidation.OK) {
                if (checksumResult == ChecksumValidation.MISMATCH) {
                    val expectedNormalized = normalizeSha256Hex(contentItem.check_sum!!.trim())!!
                    val generatedNormalized = sha256Hex(file)
                    Log.w(
                        TAG,
                        "CHECKSUM_MISMATCH file=${file.name} expected=${shortHash(expectedNormalized)} generated=${shortHash(generatedNormalized)}"
                    )
                } else {
                    logChecksumFailure(file.name, checksumResult, contentItem.check_sum)
                }
                // Removing the rejected file means the next call finds no cached copy and
                // downloads again.
                file.delete()
                throw Exception(checksumFailureMessage(checksumResult))
            }

            Log.d(TAG, "Image downloaded: $fileName")
            val cacheSize = getDirectorySize(getImageCacheDir())
            // It is checked only after a download succeeds.
            if (cacheSize > FileManager.MAX_IMAGE_CACHE_SIZE) {
                clearOldestImages()
            }
        } else {
            // The failed response is closed here because its body is never read on this path.
            response.close()
            throw Exception("HTTP ${response.code}: ${response.message}")
        }
    } catch (e: Exception) {
        Log.e(TAG, "Error downloading image $fileName", e)
        throw e
    }
}
