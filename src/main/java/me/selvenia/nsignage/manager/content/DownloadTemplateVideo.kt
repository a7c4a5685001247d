/*
 * Downloads a template element's video into the FileManager video cache under a per-file lock.
 * downloadTemplateVideo calls requireExpectedChecksum, then runs downloadTemplateVideoLocked
 * inside withVideoFileLock, and after the lock is released it trims the cache if it exceeds
 * MAX_VIDEO_CACHE_SIZE. The locked step reuses a valid cached copy. Otherwise it streams the body
 * into a .part file, checks its size and checksum, and only then moves it over the cache file,
 * except when that file is the active one and already exists. Progress goes to the callback as 0
 * to 99 during the transfer and 100 at the end.
 */
package me.selvenia.nsignage.manager.content

import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.selvenia.nsignage.model.data.TemplateElement
import okhttp3.Request

private const val TAG = "FileManager"

/**
 * Compares canonical paths, so .. segments and symlinks are resolved first. The trailing separator
 * on the prefix keeps /cache/videos2/a from matching a base of /cache/videos, while
 * /cache/videos/a still matches.
 */
private fun isInsideDir(baseDir: File, file: File): Boolean {
    val basePath = baseDir.canonicalFile.path
    val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
    return file.canonicalFile.path.startsWith(prefix)
}

/**
 * Runs on Dispatchers.IO. Any exception is logged and then rethrown, so callers still see the
 * failure.
 */
@Throws(Exception::class)
internal suspend fun FileManager.downloadTemplateVideo(element: TemplateElement, progressCallback: ((Int) -> Unit)?): Unit = withContext(Dispatchers.IO) {
    val fileName = element.fileName
    val mediaUrl = element.mediaUrl

    try {
        Log.d(TAG, "Downloading template video: $fileName")
        // Called before the lock is taken, so anything it throws fails without waiting on or
        // touching the cache file.
        requireExpectedChecksum(fileName, element.checkSum, element.checksumAlgorithm)
        withVideoFileLock(fileName) {
            downloadTemplateVideoLocked(this@downloadTemplateVideo, fileName, element, progressCallback, mediaUrl)
        }

        // This runs after the lock is released.
        if (getDirectorySize(getVideoCacheDir()) > FileManager.MAX_VIDEO_CACHE_SIZE) {
            // The size check runs after every successful call, including when the cached copy was
            // reused.
            clearOldestVideos()
        }
    } catch (e: Exception) {
        Log.e(TAG, "Error downloading template video $fileName", e)
        throw e
    }
}

/**
 * Expects to run inside withVideoFileLock for fileName, as downloadTemplateVideo calls it, because
 * it deletes and renames both the cache file and its .part sibling.
 */
private fun downloadTemplateVideoLocked(
    fileManager: FileManager,
    fileName: String,
    element: TemplateElement,
    progressCallback: ((Int) -> Unit)?,
    mediaUrl: String
) {
    val videoFile = File(fileManager.getVideoCacheDir(), fileName)
    // A fileName such as ../x canonicalises outside the cache directory and is rejected before any
    // file is read or deleted.
    if (!isInsideDir(File(fileManager.getVideoCacheDir(), ""), videoFile)) {
        throw Exception("Invalid template video file name: $fileName")
    }
    // Reuse needs a non-empty file that isValidVideoFile accepts; the callback then jumps straight
    // to 100 with no request.
    if (videoFile.exists() && videoFile.length() > 0 && fileManager.isValidVideoFile(videoFile, element.checkSum, element.checksumAlgorithm)) {
        fileManager.rememberValidatedVideo(videoFile, element.checkSum, element.checksumAlgorithm)
        Log.d(TAG, "Template video already cached and valid: $fileName (size: ${videoFile.length()} bytes)")
        progressCallback?.invoke(100)
        return
    }

    val tempFile = File(videoFile.parentFile, videoFile.name + ".part")
    // Removes any .part left behind by an earlier attempt.
    if (tempFile.exists()) tempFile.delete()

    val request = Request.Builder().url(mediaUrl).build()
    // execute() blocks this thread, which belongs to Dispatchers.IO through the caller.
    val response = fileManager.httpClient.newCall(request).execute()
    if (!response.isSuccessful) {
        response.close()
        // The response is closed before throwing so its connection is released.
        throw Exception("HTTP ${response.code}: ${response.message}")
    }

    // contentLength is -1 when the server sends no length, and progress then stays at 0 until the
    // final 100.
    val contentLength = response.body?.contentLength() ?: -1L
    val body = response.body ?: throw Exception("Empty response body")
    val inputStream = body.byteStream()
    inputStream.use { tempFile.outputStream().use { output ->
        val buffer = ByteArray(FileManager.BUFFER_SIZE)
        var totalRead = 0L
        var bytesRead: Int
        var lastEmitTs = System.currentTimeMillis()
        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
            output.write(buffer, 0, bytesRead)
            totalRead += bytesRead

            val now = System.currentTimeMillis()
            // Emits at most once per 100 ms. For example, 3 MB read of a 12 MB body gives 25.
            // Values are capped at 99, so 100 is only sent after validation.
            if (now - lastEmitTs >= 100) {
                val progress = if (contentLength > 0) (totalRead * 100 / contentLength).toInt() else 0
                progressCallback?.invoke(progress.coerceIn(0, 99))
                lastEmitTs = now
            }
        }
        // Forces the written bytes to disk before the size check, the checksum and the rename.
        output.fd.sync()
    } }

    // A zero-length body counts as a failure even after a 2xx status.
    if (tempFile.length() == 0L) {
        tempFile.delete()
        throw Exception("Downloaded file is empty")
    }

    Log.w(TAG, "Pre-validate part size=${tempFile.length()} expectedContentLength=$contentLength url=$mediaUrl")

    // Validates the .part file, not the cache file, so a bad download never replaces an existing
    // copy.
    val validation = fileManager.verifyFileChecksum(tempFile, element.checkSum, element.checksumAlgorithm)
    if (validation !== FileManager.ChecksumValidation.OK) {
        if (validation === FileManager.ChecksumValidation.MISMATCH) {
            val expected = fileManager.normalizeSha256Hex(element.checkSum!!.trim())!!
            // For the MISMATCH log, the expected value and a freshly computed SHA-256 of the part
            // file are both shortened by shortHash.
            val generated = fileManager.sha256Hex(tempFile)
            Log.w(TAG, "CHECKSUM_MISMATCH file=${tempFile.name} expected=${fileManager.shortHash(expected)} generated=${fileManager.shortHash(generated)}")
        } else {
            fileManager.logChecksumFailure(tempFile.name, validation, element.checkSum)
        }
        tempFile.delete()
        throw Exception(fileManager.checksumFailureMessage(validation))
    }

    // When the active file exists, the validated download is thrown away and the old file is kept,
    // but the callback still gets 100.
    if (fileManager.activeVideoFileName == fileName && videoFile.exists()) {
        tempFile.delete()
        progressCallback?.invoke(100)
        Log.d(TAG, "Skipping replace for active template video file: $fileName")
        return
    }

    if (videoFile.exists()) {
        // Drops the remembered validation for the old file before deleting it.
        fileManager.evictVideoValidation(videoFile)
        videoFile.delete()
    }
    // When renameTo returns false, the fallback copies the bytes over and then removes the part
    // file.
    if (!tempFile.renameTo(videoFile)) {
        tempFile.copyTo(videoFile, overwrite = true)
        tempFile.delete()
    }

    // Records the new file and its checksum with the same call used on the reuse path.
    fileManager.rememberValidatedVideo(videoFile, element.checkSum, element.checksumAlgorithm)
    progressCallback?.invoke(100)
    Log.d(TAG, "Template video downloaded and validated: $fileName (size: ${videoFile.length()} bytes)")
}
