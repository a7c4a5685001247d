/*
 * Downloads a Playable's video into the FileManager video cache. It follows the same steps as the
 * template download, but reads from the playable's contentItem and does the work inline inside
 * withVideoFileLock. A playable without a contentItem returns at once, with no request and no
 * callback. Inside the lock, the name is confined to the cache directory and a valid cached copy
 * is reused. Otherwise the body is streamed to a synced .part file, checked for size and checksum,
 * and moved over the cache file unless that file is the active one. After the lock, the cache is
 * trimmed if it exceeds MAX_VIDEO_CACHE_SIZE, and any Exception is logged and rethrown.
 */
package me.selvenia.nsignage.manager.content

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.selvenia.nsignage.model.data.Playable
import okhttp3.Request

private const val TAG = "FileManager"

/**
 * With a base of /cache/videos the prefix becomes /cache/videos/, so /cache/videos/a passes and
 * /cache/videos2/a or ../a fails.
 */
private fun isInsideDir(baseDir: File, file: File): Boolean {
    val basePath = baseDir.canonicalFile.path
    val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
    return file.canonicalFile.path.startsWith(prefix)
}

/**
 * Work runs on Dispatchers.IO, so the blocking HTTP call and the file I/O stay off the caller's
 * thread.
 */
@Throws(Exception::class)
internal suspend fun FileManager.downloadVideo(playable: Playable, progressCallback: ((Int) -> Unit)?): Unit = withContext(Dispatchers.IO) {
    // Returns Unit immediately when contentItem is null, so the progress callback is never invoked
    // in that case.
    val contentItem = playable.contentItem ?: return@withContext

    val fileName = contentItem.file_name
    val mediaUrl = contentItem.media_url

    try {
        Log.d(TAG, "Downloading video: $fileName")
        // Called before the lock, so anything it throws fails without taking the per-file lock.
        requireExpectedChecksum(fileName, contentItem.check_sum, contentItem.checksum_algorithm)
        // Every read, delete or rename of videoFile and its .part file happens inside this block.
        withVideoFileLock(fileName) {
            val videoFile = File(getVideoCacheDir(), fileName)
            // Names that canonicalise outside the cache directory, such as ../x, are rejected
            // before anything is touched.
            if (!isInsideDir(File(getVideoCacheDir(), ""), videoFile)) {
                throw Exception("Invalid video file name: $fileName")
            }
            // Reuse path: a non-empty file that isValidVideoFile accepts is recorded again and
            // reported as 100 without any download.
            if (videoFile.exists() && videoFile.length() > 0 && isValidVideoFile(videoFile, contentItem.check_sum, contentItem.checksum_algorithm)) {
                rememberValidatedVideo(videoFile, contentItem.check_sum, contentItem.checksum_algorithm)
                Log.d(TAG, "Video already cached and valid: $fileName (size: ${videoFile.length()} bytes)")
                progressCallback?.invoke(100)
                return@withVideoFileLock
            }

            // Download to temporary part file first to avoid corrupting existing file on failure
            val tempFile = File(videoFile.parentFile, videoFile.name + ".part")
            // Clears a .part file left by a previous attempt.
            if (tempFile.exists()) tempFile.delete()

            val request = Request.Builder().url(mediaUrl).build()
            // execute() blocks. A non-2xx status closes the response and fails.
            val response = httpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                throw Exception("HTTP ${response.code}: ${response.message}")
            }

            // This is -1 when the length is unknown, and progress then stays 0 until the final
            // 100.
            val expectedContentLength = response.body?.contentLength() ?: -1L
            val body = response.body ?: throw Exception("Empty response body")
            body.byteStream().use { input ->
                FileOutputStream(tempFile).use { output ->
                    val buffer = ByteArray(FileManager.BUFFER_SIZE)
                    var totalRead = 0L
                    var bytesRead: Int
                    var lastEmitTs = System.currentTimeMillis()
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        totalRead += bytesRead

                        val now = System.currentTimeMillis()
                        // Throttled to one callback per 100 ms. For example, 750 KB of a 1000 KB
                        // body gives 75, and the cap of 99 keeps 100 for after validation.
                        if (now - lastEmitTs >= 100) {
                            val progress = if (expectedContentLength > 0) {
                                (totalRead * 100 / expectedContentLength).toInt()
                            } else {
                                0
                            }
                            progressCallback?.invoke(progress.coerceIn(0, 99))
                            lastEmitTs = now
                        }
                    }
                    // Syncs to disk so the size check, the checksum and the rename all see the
                    // complete data.
                    output.fd.sync()
                }
            }
            // Empty output is an error even after a successful status.
            if (tempFile.length() == 0L) {
                tempFile.delete()
                throw Exception("Downloaded file is empty")
            }

            Log.w(TAG, "Pre-validate part size=${tempFile.length()} expectedContentLength=$expectedContentLength url=$mediaUrl")

            // Validate downloaded video
            val validation = verifyFileChecksum(tempFile, contentItem.check_sum, contentItem.checksum_algorithm)
            // Any result other than OK deletes the .part file and throws, leaving an existing
            // cached file untouched.
            if (validation !== FileManager.ChecksumValidation.OK) {
                if (validation === FileManager.ChecksumValidation.MISMATCH) {
                    // For MISMATCH, the log line shows shortened expected and recomputed SHA-256
                    // values; other failures go through logChecksumFailure.
                    val expected = normalizeSha256Hex(contentItem.check_sum!!.trim())!!
                    val generated = sha256Hex(tempFile)
                    Log.w(TAG, "CHECKSUM_MISMATCH file=${tempFile.name} expected=${shortHash(expected)} generated=${shortHash(generated)}")
                } else {
                    logChecksumFailure(tempFile.name, validation, contentItem.check_sum)
                }
                tempFile.delete()
                throw Exception(checksumFailureMessage(validation))
            }
            Log.d(TAG, "Video validation passed: ${tempFile.name} size=${tempFile.length()}")

            // Do not replace the video file that is currently in use.
            if (activeVideoFileName == fileName && videoFile.exists()) {
                // Keep the currently playing file untouched, discard temp download.
                tempFile.delete()
                // The callback still receives 100 even though the cache keeps its old file.
                progressCallback?.invoke(100)
                Log.d(TAG, "Skipping replace for active video file: $fileName")
                return@withVideoFileLock
            }

            // Atomic-ish replace
            if (videoFile.exists()) {
                // Drops the remembered validation before the old file is deleted.
                evictVideoValidation(videoFile)
                videoFile.delete()
            }
            if (!tempFile.renameTo(videoFile)) {
                // If rename fails, try copy then delete
                tempFile.copyTo(videoFile, overwrite = true)
                tempFile.delete()
            }
            // Records the new file's checksum as validated, matching the reuse path.
            rememberValidatedVideo(videoFile, contentItem.check_sum, contentItem.checksum_algorithm)
            progressCallback?.invoke(100)
            Log.d(TAG, "Video downloaded and validated: $fileName (size: ${videoFile.length()} bytes)")
        }

        // Check cache size and clean up if needed
        if (getDirectorySize(getVideoCacheDir()) > FileManager.MAX_VIDEO_CACHE_SIZE) {
            // Trimming happens after the lock is released, on both the download path and the reuse
            // path.
            clearOldestVideos()
        }

    } catch (e: Exception) {
        // Logged here and rethrown, so callers still receive the failure.
        Log.e(TAG, "Error downloading video $fileName", e)
        throw e
    }
}
