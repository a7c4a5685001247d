/*
 * Downloads a template element's video into the video cache through a ".part" staging file. The
 * final name is replaced only by a copy that is fully written, synced, non-empty and
 * checksum-verified. An existing non-empty file that passes isValidVideoFile is reused and
 * recorded with rememberValidatedVideo. A verified staged file is dropped when its name equals
 * activeVideoFileName and the final file exists. Otherwise the old file's entry is evicted, the
 * old file is deleted and the staged file is moved in and recorded. Exceptions are not caught here
 * and reach the caller directly.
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
 * Applies the same canonical prefix test; the ".part" sibling created later shares the checked
 * file's parent directory.
 */
private fun requireInsideDir(dir: File, file: File) {
    val base = dir.canonicalPath
    val prefix = if (base.endsWith(File.separator)) base else base + File.separator
    if (!file.canonicalPath.startsWith(prefix)) {
        throw Exception("Invalid file name: ${file.name}")
    }
}

/**
 * fileName selects the cache entry and is also compared with activeVideoFileName, while url is the
 * address actually requested.
 */
private fun FileManager.downloadTemplateVideoTask(
    fileName: String,
    element: TemplateElement,
    progressCallback: ((Int) -> Unit)?,
    url: String
) {
    val file = File(getVideoCacheDir(), fileName)
    requireInsideDir(File(getVideoCacheDir(), "."), file)
    // A zero-length file skips validation and is downloaded again; a file that fails validation
    // stays in place until a verified replacement is ready.
    if (file.exists() && file.length() > 0) {
        if (isValidVideoFile(file, element.checkSum, element.checksumAlgorithm)) {
            rememberValidatedVideo(file, element.checkSum, element.checksumAlgorithm)
            Log.d(TAG, "Template video already cached and valid: $fileName (size: ${file.length()} bytes)")
            progressCallback?.invoke(100)
            return
        }
    }

    // clip.mp4 stages as clip.mp4.part beside it; a leftover from an earlier call is removed so
    // writing starts from an empty file.
    val tempFile = File(file.parentFile, "${file.name}.part")
    if (tempFile.exists()) {
        tempFile.delete()
    }

    val request = Request.Builder().url(url).build()
    val response = httpClient.newCall(request).execute()

    if (response.isSuccessful) {
        val contentLength = response.body?.contentLength() ?: -1L
        var bytesCopied = 0L

        // A missing body is an error here, whereas the image tasks return quietly.
        val body = response.body ?: throw Exception("Empty response body")
        body.byteStream().use { inputStream ->
            FileOutputStream(tempFile).use { outputStream ->
                val buffer = ByteArray(FileManager.BUFFER_SIZE)
                var bytesRead: Int
                var lastEmitTimeMs = System.currentTimeMillis()
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                    bytesCopied += bytesRead

                    // Throttle progress updates to at most one per 100 ms
                    val now = System.currentTimeMillis()
                    // The first update fires only after 100 ms of copying, so a short download may
                    // report nothing before the final 100.
                    if (now - lastEmitTimeMs >= 100L) {
                        val progress =
                            if (contentLength > 0) ((bytesCopied * 100) / contentLength).toInt() else 0
                        progressCallback?.invoke(progress.coerceIn(0, 99))
                        lastEmitTimeMs = now
                    }
                }
                // Syncing flushes the bytes to storage before the length check, the checksum read
                // and the rename.
                outputStream.fd.sync()
            }
        }

        // A zero-byte body is rejected before any checksum work is done.
        if (tempFile.length() <= 0L) {
            tempFile.delete()
            throw Exception("Downloaded template video file is empty")
        }

        Log.w(TAG, "Pre-validate part size=${tempFile.length()} expectedContentLength=$contentLength url=$url")
        val checksumResult = verifyFileChecksum(tempFile, element.checkSum, element.checksumAlgorithm)
        if (checksumResult != ChecksumValidation.OK) {
            if (checksumResult == ChecksumValidation.MISMATCH) {
                val expectedNormalized = normalizeSha256Hex(element.checkSum!!.trim())!!
                val generatedNormalized = sha256Hex(tempFile)
                Log.w(
                    TAG,
                    "CHECKSUM_MISMATCH file=${tempFile.name} expected=${shortHash(expectedNormalized)} generated=${shortHash(generatedNormalized)}"
                )
            } else {
                logChecksumFailure(tempFile.name, checksumResult, element.checkSum)
            }
            tempFile.delete()
            throw Exception(checksumFailureMessage(checksumResult))
        }
        Log.d(TAG, "Video validation passed: ${tempFile.name} size=${tempFile.length()}")

        // The file named by activeVideoFileName is left untouched, and the newly verified copy is
        // discarded instead of replacing it.
        if (activeVideoFileName == fileName && file.exists()) {
            tempFile.delete()
            progressCallback?.invoke(100)
            Log.d(TAG, "Skipping replace for active template video file: $fileName")
            return
        }

        if (file.exists()) {
            // The old entry is evicted before deletion so no validation record outlives the file
            // it described.
            evictVideoValidation(file)
            file.delete()
        }
        // renameTo can fail, for example across file systems; the fallback copies the bytes and
        // then removes the staged file.
        if (!tempFile.renameTo(file)) {
            tempFile.copyTo(file, overwrite = true)
            tempFile.delete()
        }

        // The file is recorded after the move, so the entry refers to the final path rather than
        // the ".part" file.
        rememberValidatedVideo(file, element.checkSum, element.checksumAlgorithm)
        progressCallback?.invoke(100)
        Log.d(TAG, "Template video downloaded and validated: $fileName (size: ${file.length()} bytes)")
    } else {
        Log.e(TAG, "Failed to download template video: $fileName, response code: ${response.code}")
        // The response is closed because its body is never read on this path.
        response.close()
        throw Exception("HTTP ${response.code}: ${response.message}")
    }
}
