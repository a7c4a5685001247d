/*
 * Keeps a device-local cache of downloaded videos and images under the app cache directory and
 * downloads playlist content into it with retries. downloadAllContent walks the playables in order
 * and hands each one to a per-type retry wrapper. Each wrapper waits for the CMS connection, backs
 * off exponentially and, after a final failure, puts that file into a cooldown kept in
 * fileRetryStates. Lookups such as getCachedVideoPathSync and getCachedImagePath accept a file
 * only when the expected SHA-256 checksum is well formed and matches the file contents, and video
 * verdicts are memoized in validatedVideoCache under a per-file lock. Eviction methods trim the
 * video and image directories by size while sparing the active video, clearCacheSelectively
 * deletes everything in the cache directory outside a whitelist, and the shared instance from
 * getInstance is reset by cleanup.
 */
package me.selvenia.nsignage.manager.content

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import me.selvenia.nsignage.manager.network.NetworkManager
import me.selvenia.nsignage.manager.network.OkHTTPManager
import me.selvenia.nsignage.model.data.CacheScanResult
import me.selvenia.nsignage.model.data.ClearCacheResult
import me.selvenia.nsignage.model.data.DeviceCacheListEntry
import me.selvenia.nsignage.model.data.DownloadProgress
import me.selvenia.nsignage.model.data.Playable
import me.selvenia.nsignage.model.data.TemplateElement
import okhttp3.OkHttpClient

/**
 * The constructor is private, so instances come only from getInstance and every caller shares the
 * same maps, locks and active-video marker.
 */
class FileManager private constructor(private val context: Context) {
    /**
     * Outcome of checking an expected checksum and, in verifyFileChecksum, the file contents.
     * MISSING, INVALID_FORMAT and UNSUPPORTED_ALGORITHM come from validateExpectedChecksum before
     * any file is read; MISMATCH only appears after hashing.
     */
    enum class ChecksumValidation {
        OK,
        MISSING,
        INVALID_FORMAT,
        UNSUPPORTED_ALGORITHM,
        MISMATCH,
    }

    /**
     * Snapshot of a video file taken when it passed checksum validation. A later lookup reuses the
     * verdict only if modification time, length, the normalized checksum and the algorithm all
     * still equal these values, so rewriting or replacing the file forces a fresh hash.
     */
    private data class VideoValidationCacheEntry(
        val lastModified: Long,
        val length: Long,
        val checksum: String?,
        val checksumAlgorithm: String?,
    )

    /**
     * Per-key failure bookkeeping: consecutiveFailures picks the cooldown length, and
     * cooldownUntilMs is the wall-clock instant before which new download calls for that key fail
     * at once.
     */
    private data class RetryState(
        var consecutiveFailures: Int = 0,
        var cooldownUntilMs: Long = 0L
    )

    companion object {
        private const val FileManager_TAG = "FileManager"
        /**
         * Read buffer size used when hashing files in sha256Hex.
         */
        internal const val BUFFER_SIZE = 8192
        /**
         * Total attempts per download call, the first included. With INITIAL_RETRY_DELAY_MS, the
         * waits before attempts 2 to 5 are 2, 4, 8 and 16 seconds.
         */
        private const val MAX_RETRIES = 5
        private const val INITIAL_RETRY_DELAY_MS = 2000L

        // Cache size limits (in bytes)
        internal const val MAX_VIDEO_CACHE_SIZE = 2L * 1024 * 1024 * 1024 // 2 GiB
        /**
         * Eviction targets: clearOldestVideos trims the video directory to MAX_VIDEO_CACHE_SIZE,
         * and clearOldestImages trims the image directory to this value.
         */
        internal const val MAX_IMAGE_CACHE_SIZE = 500L * 1024 * 1024 // 500 MiB
        /**
         * Compared in clearOldestFiles against the video plus image directory size; exceeding it
         * triggers image eviction only.
         */
        private const val MAX_TOTAL_CACHE_SIZE = 3L * 1024 * 1024 * 1024 // 3 GiB total
        /**
         * Cooldown lengths applied after the first, the second, and every later final failure of
         * the same retry key.
         */
        private const val COOLDOWN_FIRST_MS = 30_000L
        private const val COOLDOWN_SECOND_MS = 2 * 60_000L
        private const val COOLDOWN_MAX_MS = 5 * 60_000L

        /**
         * Volatile so the unsynchronized first read in getInstance sees an instance fully
         * published by the synchronized block.
         */
        @Volatile
        private var instance: FileManager? = null

        /**
         * Double-checked creation: only the first caller's context is used, and only its
         * application context is kept. Later callers with other contexts get the same object.
         */
        fun getInstance(context: Context): FileManager {
            return instance ?: synchronized(this) {
                instance ?: FileManager(context.applicationContext).also { instance = it }
            }
        }

        /**
         * Cleanup singleton instance
         */
        fun cleanup() {
            // Clears the instance's in-memory state before dropping the reference; the next
            // getInstance builds a fresh FileManager.
            instance?.cleanup()
            instance = null
        }
    }

    // Shared HTTP client
    internal val httpClient: OkHttpClient = OkHTTPManager.getInstance().httpClient
    /**
     * Consulted by every retry wrapper through isCmsReady before each attempt.
     */
    private val networkManager = NetworkManager.getInstance(context)

    /**
     * Keyed by absolute file path. Written by rememberValidatedVideo, and removed by
     * evictVideoValidation when a video is deleted or fails validation.
     */
    private val validatedVideoCache = ConcurrentHashMap<String, VideoValidationCacheEntry>()

    /**
     * Keyed by fileRetryKey, so the same file name with a different checksum has separate failure
     * counts. Entries are removed only on a successful download or by cleanup.
     */
    private val fileRetryStates = ConcurrentHashMap<String, RetryState>()

    // Video currently playing; never evicted from the cache
    @Volatile
    internal var activeVideoFileName: String? = null

    // Per-file locks serializing operations on the same video file
    private val videoFileLocks = ConcurrentHashMap<String, Any>()

    /**
     * Runs action while holding a monitor unique to fileName. The ConcurrentMap getOrPut uses
     * putIfAbsent, so racing first callers end up with the same lock object. Within this class
     * only getCachedVideoPathSync takes it.
     */
    internal fun withVideoFileLock(fileName: String, action: () -> Unit) {
        val lock = videoFileLocks.getOrPut(fileName) { Any() }
        synchronized(lock) {
            action()
        }
    }

    /**
     * Marks the file that clearOldestVideos skips and collectProtectedFileNames always includes;
     * pass null when nothing plays.
     */
    fun setActiveVideoFile(fileName: String?) {
        activeVideoFileName = fileName
    }

    fun getActiveVideoFileName(): String? = activeVideoFileName

    /**
     * Builds the union of three sources: names from the playable list's active content, every
     * content item of the programs in the offline cache, and the active video. Null or blank names
     * are dropped, and the result holds bare file names, the form isProtectedCacheFile compares
     * against.
     */
    fun collectProtectedFileNames(): Set<String> {
        val protected = PlayableListManager.getInstance(context)
            .collectActiveContentFileNames()
            .toMutableSet()

        // loadProgramsFromCache may return null, in which case only the other two sources
        // contribute.
        OfflineCacheManager.getInstance(context).loadProgramsFromCache()
            ?.forEach { program ->
                program.programContents.forEach { content ->
                    content.contentIds.forEach { item ->
                        val fileName = item.file_name
                        if (!fileName.isNullOrBlank()) {
                            protected.add(fileName)
                        }
                    }
                }
            }

        val active = activeVideoFileName
        // Added last so the playing video stays protected even when it no longer appears in the
        // playlist or the cached programs.
        if (!active.isNullOrBlank()) protected.add(active)

        return protected
    }

    /**
     * Deletes every regular file anywhere under the app cache directory, subdirectories included,
     * unless isProtectedCacheFile matches it against whitelist. freedBytes sums sizes read before
     * each deletion and counts only files whose delete succeeded. Deleted videos also lose their
     * memoized validation. Runs on the IO dispatcher because it walks the disk and because Glide's
     * clearDiskCache must not run on the main thread.
     */
    suspend fun clearCacheSelectively(whitelist: Set<String>): ClearCacheResult = withContext(Dispatchers.IO) {
        var freedBytes = 0L
        var deletedFiles = 0

        val cacheRoot = context.cacheDir
        if (cacheRoot.exists()) {
            cacheRoot.walkTopDown().forEach { file ->
                if (!file.isFile) return@forEach
                // Matching is by name only, so a protected name is kept in whichever directory it
                // appears, and so is its partial .part download.
                if (isProtectedCacheFile(file, whitelist)) return@forEach

                val size = file.length()
                if (file.delete()) {
                    freedBytes += size
                    deletedFiles++
                    evictVideoValidation(file)
                }
            }
        }

        // Clear Glide disk cache
        try {
            // Failures here are ignored so the result still reports the files removed above.
            // Glide's own deletions are not counted in that result.
            com.bumptech.glide.Glide.get(context).clearDiskCache()
        } catch (_: Exception) {
            // best-effort
        }

        ClearCacheResult(freedBytes = freedBytes, freedCount = deletedFiles)
    }

    /**
     * Lists completed files in the video and image directories, skipping .part downloads, sorted
     * newest first by formatted timestamp and capped at maxEntries. totalCount and totalBytes
     * cover every listed file before the cap: with 800 files and the default cap, the result holds
     * 500 entries but a totalCount of 800. It reads the disk only and touches no eviction or
     * validation state.
     */
    fun scanCacheEntries(maxEntries: Int = 500): CacheScanResult {
        data class Raw(
            val file: File,
            val size: Long,
        )

        val raw = ArrayList<Raw>()
        var totalBytes = 0L

        listOf(getVideoCacheDir(), getImageCacheDir()).forEach { dir ->
            if (!dir.exists()) return@forEach
            // walkTopDown also descends into any subdirectories, so their files are counted too.
            dir.walkTopDown().forEach { f ->
                if (!f.isFile) return@forEach
                if (f.name.endsWith(".part")) return@forEach
                val size = f.length()
                totalBytes += size
                raw.add(Raw(f, size))
            }
        }

        // Every entry gets the type content, whether it came from the video or the image
        // directory.
        val entries = raw
            .map { r ->
                val modifiedAt = formatCacheTimestamp(r.file.lastModified())
                DeviceCacheListEntry(
                    name = r.file.name,
                    path = r.file.absolutePath,
                    size_bytes = r.size,
                    modified_at = modifiedAt,
                    type = "content"
                )
            }
            .sortedByDescending { it.modified_at }
            .take(maxEntries)

        return CacheScanResult(
            entries = entries,
            totalCount = raw.size,
            totalBytes = totalBytes
        )
    }

    /**
     * True when the file's name is in the whitelist, or, for a .part file, when the name without
     * that suffix is. For example, with clip.mp4 whitelisted, both clip.mp4 and clip.mp4.part are
     * kept.
     */
    private fun isProtectedCacheFile(file: File, whitelist: Set<String>): Boolean {
        val name = file.name
        if (whitelist.contains(name)) return true

        if (name.endsWith(".part")) {
            val baseName = name.removeSuffix(".part")
            if (whitelist.contains(baseName)) return true
        }

        return false
    }

    /**
     * Formats in the device's default time zone with an offset suffix. A new SimpleDateFormat is
     * made per call, so that non-thread-safe class is never shared.
     */
    private fun formatCacheTimestamp(timestampMs: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        sdf.timeZone = TimeZone.getDefault()
        return sdf.format(Date(timestampMs))
    }

    /**
     * The retry key is the file name alone when the checksum is null or blank, otherwise the name
     * and the trimmed checksum joined by a bar. For example, a.mp4 with checksum x gives a.mp4|x.
     */
    private fun fileRetryKey(fileName: String, checksum: String?): String {
        val c = checksum?.trim().orEmpty()
        return if (c.isNotEmpty()) "$fileName|$c" else fileName
    }

    /**
     * Only the timestamp is checked. An expired entry stays in the map, so its failure count
     * carries on into the next failure.
     */
    private fun isInCooldown(retryKey: String): Boolean {
        val state = fileRetryStates[retryKey] ?: return false
        return System.currentTimeMillis() < state.cooldownUntilMs
    }

    private fun clearRetryState(retryKey: String) {
        fileRetryStates.remove(retryKey)
    }

    /**
     * Increments the failure count and starts a new cooldown from now: 30 seconds on the first
     * final failure, 2 minutes on the second, 5 minutes from the third on. Each wrapper calls it
     * once per call that ends in failure, not once per attempt.
     */
    private fun markFailureAndGetCooldown(retryKey: String): Long {
        val state = fileRetryStates.getOrPut(retryKey) { RetryState() }
        state.consecutiveFailures += 1

        val cooldown = when (state.consecutiveFailures) {
            1 -> COOLDOWN_FIRST_MS
            2 -> COOLDOWN_SECOND_MS
            else -> COOLDOWN_MAX_MS
        }

        state.cooldownUntilMs = System.currentTimeMillis() + cooldown
        return cooldown
    }

    /**
     * Downloads each playable in list order and returns the first failure, leaving later playables
     * undownloaded. Success means every media item, and every element of every template,
     * completed. Video and image items go through their retry wrappers, template layouts have each
     * element fetched by media type, and anything else is skipped. Any exception escaping the loop
     * becomes a failure Result.
     */
    suspend fun downloadAllContent(
        playables: List<Playable>,
        progressCallback: ((DownloadProgress) -> Unit)? = null,
    ): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                // At the start of each playable, overallProgress is the share already done; index
                // 3 of 4 gives 75. An empty list skips the loop entirely, so there is no division
                // by zero, and goes straight to the 100 percent event.
                playables.forEachIndexed { index, playable ->
                    // Update progress at the START of each file download
                    progressCallback?.invoke(
                        DownloadProgress(
                            currentFileIndex = index + 1,
                            totalFiles = playables.size,
                            currentFileName = playable.contentItem?.file_name ?: "",
                            fileProgress = 0,
                            overallProgress = ((index + 0.0f) / playables.size * 100).toInt(),
                        ),
                    )

                    // Handle Result and propagate progress
                    val result =
                        when {
                            // The media type prefix decides the path. A null contentItem or
                            // media_type makes both checks false, so the template check or the
                            // skip applies. The inner callback maps file percent into the whole
                            // run: index 2 of 4 at 50 percent gives (2 + 0.5) / 4 * 100 = 62.
                            playable.contentItem?.media_type?.startsWith("video/") == true -> downloadVideoWithRetry(
                                playable = playable,
                                progressCallback = { fileProgress ->
                                    // Update overall progress with actual file progress
                                    val overallProgress =
                                        (((index + (fileProgress / 100f)) / playables.size) * 100).toInt()
                                    progressCallback?.invoke(
                                        DownloadProgress(
                                            currentFileIndex = index + 1,
                                            totalFiles = playables.size,
                                            currentFileName = playable.contentItem?.file_name ?: "",
                                            fileProgress = fileProgress,
                                            overallProgress = overallProgress,
                                        ),
                                    )
                                },
                                retryProgressCallback = progressCallback
                            )

                            // Uses the same progress mapping as videos. Retry notices go straight
                            // to the outer callback without index fields.
                            playable.contentItem?.media_type?.startsWith("image/") == true -> downloadImageWithRetry(
                                playable = playable,
                                progressCallback = { fileProgress ->
                                    val overallProgress =
                                        (((index + (fileProgress / 100f)) / playables.size) * 100).toInt()
                                    progressCallback?.invoke(
                                        DownloadProgress(
                                            currentFileIndex = index + 1,
                                            totalFiles = playables.size,
                                            currentFileName = playable.contentItem?.file_name ?: "",
                                            fileProgress = fileProgress,
                                            overallProgress = overallProgress,
                                        ),
                                    )
                                },
                                retryProgressCallback = progressCallback
                            )

                            playable.templateLayout != null -> {
                                // Download every media element of the template, stopping at the first failure
                                val elements = playable.templateLayout.elements
                                var templateResult: Result<Unit> = Result.success(Unit)
                                for ((elementIndex, element) in elements.withIndex()) {
                                    // Reports the element's position within the template as
                                    // current and total, while overallProgress still uses the
                                    // outer playable index. Overall progress therefore stays
                                    // inside that playable's share whichever element is running.
                                    val elementProgress: (Int) -> Unit = { fileProgress ->
                                        val overallProgress =
                                            (((index + (fileProgress / 100f)) / playables.size) * 100).toInt()
                                        progressCallback?.invoke(
                                            DownloadProgress(
                                                currentFileIndex = elementIndex + 1,
                                                totalFiles = elements.size,
                                                currentFileName = element.fileName,
                                                fileProgress = fileProgress,
                                                overallProgress = overallProgress,
                                            ),
                                        )
                                    }
                                    // Any media type not starting with video/ is fetched as an
                                    // image, including types the top-level dispatch would skip.
                                    templateResult = if (element.mediaType.startsWith("video/")) {
                                        downloadTemplateVideoWithRetry(
                                            element = element,
                                            progressCallback = elementProgress,
                                            retryProgressCallback = progressCallback
                                        )
                                    } else {
                                        downloadTemplateImageWithRetry(
                                            element = element,
                                            progressCallback = elementProgress,
                                            retryProgressCallback = progressCallback
                                        )
                                    }
                                    // Stops at the first failing element, whose error
                                    // templateResult then carries. A template with no elements
                                    // stays a success.
                                    if (templateResult.isFailure) break
                                }
                                templateResult
                            }

                            else -> Result.success(Unit) // Non-media files are skipped
                        }

                    // Stop at the first failed download
                    result.fold(
                        onSuccess = {
                            // File downloaded successfully
                            Log.d(
                                FileManager_TAG,
                                "Successfully downloaded file ${index + 1}/${playables.size}: ${playable.contentItem?.file_name}",
                            )
                        },
                        onFailure = { error ->
                            Log.e(
                                FileManager_TAG,
                                "FAILED to download file ${index + 1}/${playables.size}: ${playable.contentItem?.file_name}, error: ${error.message}",
                            )
                            // Propagate failure to caller
                            return@withContext Result.failure(error)
                        },
                    )
                }

                // Reached only when no playable failed.
                progressCallback?.invoke(
                    DownloadProgress(
                        currentFileIndex = playables.size,
                        totalFiles = playables.size,
                        currentFileName = "",
                        fileProgress = 100,
                        overallProgress = 100,
                    ),
                )

                Log.d(
                    FileManager_TAG,
                    "downloadAllContent completed: ${playables.size} files processed successfully",
                )
                Result.success(Unit)
            } catch (e: Exception) {
                Log.e(FileManager_TAG, "downloadAllContent failed with exception: ${e.message}", e)
                Result.failure(e)
            }
        }

    /**
     * Decides whether a failed attempt is tried again. Messages starting with checksum_, in any
     * case, are never retried; checksumFailureMessage produces CHECKSUM_ prefixed messages, so a
     * bad or missing expected checksum fails at once. Otherwise any IOException, or a message
     * mentioning timeout, network, connection, socket or host resolution, counts as transient.
     */
    private fun isRetryableError(error: Exception): Boolean {
        val msg = error.message?.lowercase().orEmpty()
        if (msg.startsWith("checksum_")) return false
        return error is IOException ||
                msg.contains("timeout") ||
                msg.contains("network") ||
                msg.contains("connection") ||
                msg.contains("failed to connect") ||
                msg.contains("unable to resolve host") ||
                msg.contains("socket")
    }

    /**
     * Download video with smart retry and wait for reconnection
     */
    private suspend fun downloadVideoWithRetry(
        playable: Playable,
        progressCallback: ((Int) -> Unit)? = null,
        retryProgressCallback: ((DownloadProgress) -> Unit)? = null
    ): Result<Unit> {
        // A missing contentItem still yields a retry key, and every such playable shares it.
        val fileName = playable.contentItem?.file_name ?: "unknown_video"
        val item = playable.contentItem
        val retryKey = fileRetryKey(fileName, item?.check_sum)
        // A file in cooldown fails without any network access. This failure does not extend the
        // cooldown.
        if (isInCooldown(retryKey)) {
            return Result.failure(Exception("file_cooldown_active"))
        }
        var lastError: Exception? = null

        for (attempt in 0 until MAX_RETRIES) {
            try {
                if (attempt > 0) {
                    // Exponential backoff: attempt index 1 waits 2000 * 2^0 = 2000 ms, and attempt
                    // index 4 waits 2000 * 2^3 = 16000 ms.
                    val delayMs = (INITIAL_RETRY_DELAY_MS * 2.0.pow((attempt - 1).toDouble())).toLong()
                    Log.d(FileManager_TAG, "Retrying video download (attempt ${attempt + 1}/$MAX_RETRIES) after ${delayMs}ms")

                    retryProgressCallback?.invoke(
                        DownloadProgress(
                            currentFileName = playable.contentItem?.file_name ?: "",
                            isDownloading = true,
                            isRetrying = true,
                            retryMessage = "Retrying download (attempt ${attempt + 1}/$MAX_RETRIES)..."
                        )
                    )

                    delay(delayMs)
                }

                // Checked before every attempt, including the first.
                if (!networkManager.isCmsReady()) {
                    Log.w(FileManager_TAG, "No internet connection, waiting for reconnection")
                    retryProgressCallback?.invoke(
                        DownloadProgress(
                            currentFileName = playable.contentItem?.file_name ?: "",
                            isDownloading = true,
                            isRetrying = true,
                            retryMessage = "Waiting for server connection..."
                        )
                    )

                    var waitAttempts = 0
                    // Polls every 2 seconds for up to 30 polls, about a minute, before giving up
                    // on this attempt.
                    while (!networkManager.isCmsReady() && waitAttempts < 30) {
                        delay(2000)
                        waitAttempts++
                    }

                    if (!networkManager.isCmsReady()) {
                        // IOException is retryable, so a missing connection uses up one attempt
                        // rather than ending the call, except on the last attempt.
                        throw IOException("Network unavailable")
                    }
                }

                // Download video
                downloadVideo(playable, progressCallback)
                // Success resets the failure count, so the next failure of this key starts again
                // at the shortest cooldown.
                clearRetryState(retryKey)
                return Result.success(Unit)

            } catch (e: Exception) {
                lastError = e

                // Retries only transient errors, and never after the last attempt; a final failure
                // sets the cooldown once and leaves the loop. The worst case is five attempts,
                // with 30 seconds of backoff plus up to about five minutes of connection waiting.
                if (isRetryableError(e) && attempt != MAX_RETRIES - 1) {
                    Log.w(FileManager_TAG, "Video download attempt ${attempt + 1} failed: ${e.message}, will retry")
                } else {
                    val cooldown = markFailureAndGetCooldown(retryKey)
                    Log.e(FileManager_TAG, "Video file cooldown applied for ${item?.file_name}: ${cooldown}ms")
                    Log.e(FileManager_TAG, "Video download failed after ${attempt + 1} attempts: ${e.message}")
                    break
                }
            }
        }

        // lastError is null only if the loop never ran.
        return Result.failure(lastError ?: Exception("Download failed"))
    }

    /**
     * Download image with smart retry and wait for reconnection
     */
    private suspend fun downloadImageWithRetry(
        playable: Playable,
        progressCallback: ((Int) -> Unit)? = null,
        retryProgressCallback: ((DownloadProgress) -> Unit)? = null
    ): Result<Unit> {
        // Mirrors downloadVideoWithRetry step for step, with its own default name and
        // downloadImageTask doing the transfer. The retry key depends only on name and checksum,
        // so a video and an image with the same pair share one cooldown.
        val fileName = playable.contentItem?.file_name ?: "unknown_image"
        val item = playable.contentItem
        val retryKey = fileRetryKey(fileName, item?.check_sum)
        if (isInCooldown(retryKey)) {
            return Result.failure(Exception("file_cooldown_active"))
        }
        var lastError: Exception? = null

        for (attempt in 0 until MAX_RETRIES) {
            try {
                if (attempt > 0) {
                    val delayMs = (INITIAL_RETRY_DELAY_MS * 2.0.pow((attempt - 1).toDouble())).toLong()
                    Log.d(FileManager_TAG, "Retrying image download (attempt ${attempt + 1}/$MAX_RETRIES) after ${delayMs}ms")

                    retryProgressCallback?.invoke(
                        DownloadProgress(
                            currentFileName = playable.contentItem?.file_name ?: "",
                            isDownloading = true,
                            isRetrying = true,
                            retryMessage = "Retrying download (attempt ${attempt + 1}/$MAX_RETRIES)..."
                        )
                    )

                    delay(delayMs)
                }

                if (!networkManager.isCmsReady()) {
                    Log.w(FileManager_TAG, "No internet connection, waiting for reconnection")
                    retryProgressCallback?.invoke(
                        DownloadProgress(
                            currentFileName = playable.contentItem?.file_name ?: "",
                            isDownloading = true,
                            isRetrying = true,
                            retryMessage = "Waiting for server connection..."
                        )
                    )

                    var waitAttempts = 0
                    while (!networkManager.isCmsReady() && waitAttempts < 30) {
                        delay(2000)
                        waitAttempts++
                    }

                    if (!networkManager.isCmsReady()) {
                        throw IOException("Network unavailable")
                    }
                }

                // Download image
                downloadImageTask(playable, progressCallback)
                clearRetryState(retryKey)
                return Result.success(Unit)

            } catch (e: Exception) {
                lastError = e

                // Same policy as for videos: a checksum_ prefixed error or the fifth attempt ends
                // the call with a cooldown.
                if (isRetryableError(e) && attempt != MAX_RETRIES - 1) {
                    Log.w(FileManager_TAG, "Image download attempt ${attempt + 1} failed: ${e.message}, will retry")
                } else {
                    val cooldown = markFailureAndGetCooldown(retryKey)
                    Log.e(FileManager_TAG, "Image file cooldown applied for ${item?.file_name}: ${cooldown}ms")
                    Log.e(FileManager_TAG, "Image download failed after ${attempt + 1} attempts: ${e.message}")
                    break
                }
            }
        }

        return Result.failure(lastError ?: Exception("Download failed"))
    }

    /**
     * Download template video with smart retry and wait for reconnection
     */
    private suspend fun downloadTemplateVideoWithRetry(
        element: TemplateElement,
        progressCallback: ((Int) -> Unit)? = null,
        retryProgressCallback: ((DownloadProgress) -> Unit)? = null
    ): Result<Unit> {
        // Template elements are keyed by their own file name and checksum, so an element also used
        // as a standalone playable shares its cooldown and failure count.
        val retryKey = fileRetryKey(element.fileName, element.checkSum)
        if (isInCooldown(retryKey)) {
            return Result.failure(Exception("file_cooldown_active"))
        }
        var lastError: Exception? = null

        for (attempt in 0 until MAX_RETRIES) {
            try {
                if (attempt > 0) {
                    val delayMs = (INITIAL_RETRY_DELAY_MS * 2.0.pow((attempt - 1).toDouble())).toLong()
                    Log.d(FileManager_TAG, "Retrying template video download (attempt ${attempt + 1}/$MAX_RETRIES) after ${delayMs}ms")

                    retryProgressCallback?.invoke(
                        DownloadProgress(
                            currentFileName = element.fileName,
                            isDownloading = true,
                            isRetrying = true,
                            retryMessage = "Retrying download (attempt ${attempt + 1}/$MAX_RETRIES)..."
                        )
                    )

                    delay(delayMs)
                }

                if (!networkManager.isCmsReady()) {
                    Log.w(FileManager_TAG, "No internet connection, waiting for reconnection")
                    retryProgressCallback?.invoke(
                        DownloadProgress(
                            currentFileName = element.fileName,
                            isDownloading = true,
                            isRetrying = true,
                            retryMessage = "Waiting for server connection..."
                        )
                    )

                    var waitAttempts = 0
                    while (!networkManager.isCmsReady() && waitAttempts < 30) {
                        delay(2000)
                        waitAttempts++
                    }

                    if (!networkManager.isCmsReady()) {
                        throw IOException("Network unavailable")
                    }
                }

                // Performs the transfer; any exception it throws goes through the same retry
                // classification.
                downloadTemplateVideo(element, progressCallback)
                clearRetryState(retryKey)
                return Result.success(Unit)

            } catch (e: Exception) {
                lastError = e

                if (isRetryableError(e) && attempt != MAX_RETRIES - 1) {
                    Log.w(FileManager_TAG, "Template video download attempt ${attempt + 1} failed: ${e.message}, will retry")
                } else {
                    val cooldown = markFailureAndGetCooldown(retryKey)
                    Log.e(FileManager_TAG, "Template video cooldown applied for ${element.fileName}: ${cooldown}ms")
                    Log.e(FileManager_TAG, "Template video download failed after ${attempt + 1} attempts: ${e.message}")
                    break
                }
            }
        }

        return Result.failure(lastError ?: Exception("Download failed"))
    }

    /**
     * Download template image with smart retry and wait for reconnection
     */
    private suspend fun downloadTemplateImageWithRetry(
        element: TemplateElement,
        progressCallback: ((Int) -> Unit)? = null,
        retryProgressCallback: ((DownloadProgress) -> Unit)? = null
    ): Result<Unit> {
        // Same flow as the template video wrapper, with downloadTemplateImageTask doing the
        // transfer.
        val retryKey = fileRetryKey(element.fileName, element.checkSum)
        if (isInCooldown(retryKey)) {
            return Result.failure(Exception("file_cooldown_active"))
        }
        var lastError: Exception? = null

        for (attempt in 0 until MAX_RETRIES) {
            try {
                if (attempt > 0) {
                    val delayMs = (INITIAL_RETRY_DELAY_MS * 2.0.pow((attempt - 1).toDouble())).toLong()
                    Log.d(FileManager_TAG, "Retrying template image download (attempt ${attempt + 1}/$MAX_RETRIES) after ${delayMs}ms")

                    retryProgressCallback?.invoke(
                        DownloadProgress(
                            currentFileName = element.fileName,
                            isDownloading = true,
                            isRetrying = true,
                            retryMessage = "Retrying download (attempt ${attempt + 1}/$MAX_RETRIES)..."
                        )
                    )

                    delay(delayMs)
                }

                if (!networkManager.isCmsReady()) {
                    Log.w(FileManager_TAG, "No internet connection, waiting for reconnection")
                    retryProgressCallback?.invoke(
                        DownloadProgress(
                            currentFileName = element.fileName,
                            isDownloading = true,
                            isRetrying = true,
                            retryMessage = "Waiting for server connection..."
                        )
                    )

                    var waitAttempts = 0
                    while (!networkManager.isCmsReady() && waitAttempts < 30) {
                        delay(2000)
                        waitAttempts++
                    }

                    if (!networkManager.isCmsReady()) {
                        throw IOException("Network unavailable")
                    }
                }

                downloadTemplateImageTask(element, progressCallback)
                clearRetryState(retryKey)
                return Result.success(Unit)

            } catch (e: Exception) {
                lastError = e

                if (isRetryableError(e) && attempt != MAX_RETRIES - 1) {
                    Log.w(FileManager_TAG, "Template image download attempt ${attempt + 1} failed: ${e.message}, will retry")
                } else {
                    val cooldown = markFailureAndGetCooldown(retryKey)
                    Log.e(FileManager_TAG, "Template image cooldown applied for ${element.fileName}: ${cooldown}ms")
                    Log.e(FileManager_TAG, "Template image download failed after ${attempt + 1} attempts: ${e.message}")
                    break
                }
            }
        }

        return Result.failure(lastError ?: Exception("Download failed"))
    }

    /**
     * Suspending wrapper that moves the blocking lookup, which may hash the whole file, onto the
     * IO dispatcher.
     */
    suspend fun getCachedVideoPath(
        fileName: String,
        expectedChecksum: String? = null,
        checksumAlgorithm: String? = null
    ): String? =
        withContext(Dispatchers.IO) {
            getCachedVideoPathSync(fileName, expectedChecksum, checksumAlgorithm)
        }

    /**
     * Returns the absolute path of a cached video only when the expected checksum is well formed
     * and the file's SHA-256 matches it, either memoized or freshly computed; otherwise it returns
     * null. A malformed or missing checksum returns null before the disk is touched. The work runs
     * under the file's lock, so a second concurrent caller can reuse the first caller's memo entry
     * instead of hashing again.
     */
    fun getCachedVideoPathSync(
        fileName: String,
        expectedChecksum: String? = null,
        checksumAlgorithm: String? = null
    ): String? {
        if (!hasValidExpectedChecksum(expectedChecksum, checksumAlgorithm)) return null
        // Hold the per-file lock while validating
        var result: String? = null
        // result is assigned inside the lambda and read after the lock is released.
        withVideoFileLock(fileName) {
            // cacheFileIn returns null for names that resolve outside the video directory, such as
            // ../other, so such a name is treated as not cached.
            val file = cacheFileIn(getVideoCacheDir(), fileName)
            // Zero-length files count as absent, and their memo entry is dropped so a later
            // non-empty file is hashed afresh.
            if (file == null || !file.exists() || file.length() == 0L) {
                if (file != null) evictVideoValidation(file)
                result = null
            } else {
                val key = file.absolutePath
                val cached = validatedVideoCache[key]
                val currentLastModified = file.lastModified()
                val currentLength = file.length()

                // Reuse an earlier validation if the file and the expected checksum are unchanged
                val isCacheValid = cached != null &&
                    cached.lastModified == currentLastModified &&
                    cached.length == currentLength &&
                    cached.checksum == expectedChecksum?.trim()?.lowercase() &&
                    cached.checksumAlgorithm == checksumAlgorithm?.trim()?.lowercase()

                if (isCacheValid) {
                    result = key
                } else {
                    // Computes a full SHA-256 over the file. On failure the file stays on disk,
                    // but its memo entry is removed.
                    val ok =
                        isValidVideoFile(
                            file = file,
                            expectedChecksum = expectedChecksum,
                            checksumAlgorithm = checksumAlgorithm
                        )
                    if (!ok) {
                        evictVideoValidation(file)
                        Log.w(
                            FileManager_TAG,
                            "Invalid cached video file ignored: $fileName (size: ${file.length()} bytes)"
                        )
                        result = null
                    } else {
                        // The memo records the file's current timestamp and length, so any later
                        // rewrite invalidates it.
                        rememberValidatedVideo(file, expectedChecksum, checksumAlgorithm)
                        result = key
                    }
                }
            }
        }
        return result
    }

    /**
     * Image counterpart of the video lookup, without memo or lock, so every call hashes the file.
     * A file that fails the checksum is deleted. A malformed expected checksum returns null
     * without deleting anything.
     */
    fun getCachedImagePath(
        fileName: String,
        expectedChecksum: String? = null,
        checksumAlgorithm: String? = null
    ): String? {
        if (!hasValidExpectedChecksum(expectedChecksum, checksumAlgorithm)) return null
        val file = cacheFileIn(getImageCacheDir(), fileName) ?: return null
        if (!file.exists() || file.length() == 0L) return null
        if (!isChecksumValid(file, expectedChecksum, checksumAlgorithm)) {
            // The result of delete is ignored; the lookup returns null either way.
            file.delete()
            return null
        }
        return file.absolutePath
    }

    /**
     * Get total cache size
     */
    private fun getTotalCacheSize(): Long = getDirectorySize(getVideoCacheDir()) + getDirectorySize(getImageCacheDir())

    /**
     * Clear oldest files if cache exceeds limits
     */
    private fun clearOldestFiles() {
        // Check video cache size
        val videoSize = getDirectorySize(getVideoCacheDir())
        // Video eviction runs when the video directory alone exceeds 2 GiB.
        if (videoSize > MAX_VIDEO_CACHE_SIZE) {
            clearOldestVideos()
        }

        // Check total cache size
        val totalSize = getTotalCacheSize()
        // The total is recomputed after video eviction. When video plus images still exceed 3 GiB,
        // images are trimmed to their own 500 MiB limit, not just below the total.
        if (totalSize > MAX_TOTAL_CACHE_SIZE) {
            clearOldestImages()
        }
    }

    /**
     * Deletes videos in comparator order until the directory is at or under MAX_VIDEO_CACHE_SIZE,
     * recomputing the directory size before each candidate. .part files are never candidates,
     * though their bytes count in the size. The active video is skipped, so if it alone is too
     * large the loop ends without meeting the limit.
     */
    internal fun clearOldestVideos() {
        val videoDir = getVideoCacheDir()
        // Read once, so a change of active video during eviction does not affect this pass.
        val protectedFileName = activeVideoFileName
        videoDir.listFiles()
            ?.filterNot { it.name.endsWith(".part") }
            ?.sortedWith(OldestVideosComparator()) // Sort by oldest first
            ?.forEach { file ->
                if (getDirectorySize(videoDir) <= MAX_VIDEO_CACHE_SIZE) return

                if (!protectedFileName.isNullOrBlank() && file.name == protectedFileName) {
                    return@forEach
                }

                // The memo entry is dropped along with the file, so a later file at the same path
                // is hashed again.
                evictVideoValidation(file)
                file.delete()
                Log.d(FileManager_TAG, "Deleted old video: ${file.name}")
            }
    }

    /**
     * Deletes images in comparator order until the image directory is at or under
     * MAX_IMAGE_CACHE_SIZE. Unlike with videos, .part files are candidates and nothing is
     * protected.
     */
    internal fun clearOldestImages() {
        val imageDir = getImageCacheDir()
        imageDir.listFiles()
            ?.sortedWith(OldestImagesComparator())
            ?.forEach { file ->
                if (getDirectorySize(imageDir) <= MAX_IMAGE_CACHE_SIZE) return
                file.delete()
                Log.d(FileManager_TAG, "Deleted old image: ${file.name}")
            }
    }

    /**
     * Creates the directory on first use. The same File is returned whether or not creation
     * succeeded.
     */
    internal fun getVideoCacheDir(): File {
        val dir = File(context.cacheDir, "downloaded_videos")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    internal fun getImageCacheDir(): File {
        val dir = File(context.cacheDir, "downloaded_images")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Resolves fileName against the canonical directory and accepts it only if the result lies
     * strictly inside it. Names such as ../x, or . which resolves to the directory itself, yield
     * null. The returned File is built from the non-canonical dir and name.
     */
    private fun cacheFileIn(dir: File, fileName: String): File? {
        val base = dir.canonicalFile
        val target = File(base, fileName).canonicalFile
        return if (target != base && target.toPath().startsWith(base.toPath())) File(dir, fileName) else null
    }

    /**
     * Sums file lengths recursively. A directory that does not exist or cannot be listed
     * contributes 0.
     */
    internal fun getDirectorySize(directory: File): Long {
        var size = 0L
        if (directory.exists()) {
            directory.listFiles()?.forEach { file ->
                size += if (file.isDirectory) getDirectorySize(file) else file.length()
            }
        }
        return size
    }

    // ==================== VALIDATION METHODS ====================

    /**
     * Validate video file using its checksum
     */
    internal fun isValidVideoFile(
        file: File,
        expectedChecksum: String? = null,
        checksumAlgorithm: String? = null,
    ): Boolean {
        // Validate video file with checksum
        if (!isChecksumValid(file, expectedChecksum, checksumAlgorithm)) {
            // Validity rests on the checksum alone, so a missing or malformed expected checksum
            // makes every file invalid.
            return false
        }

        Log.d(FileManager_TAG, "Video validation passed: ${file.name} size=${file.length()}")
        return true
    }

    /**
     * Drops the memo entry for this path; it does nothing when no entry exists.
     */
    internal fun evictVideoValidation(file: File) {
        validatedVideoCache.remove(file.absolutePath)
    }

    /**
     * Stores checksum and algorithm trimmed and lowercased, the form getCachedVideoPathSync
     * compares against.
     */
    internal fun rememberValidatedVideo(
        file: File,
        checksum: String?,
        checksumAlgorithm: String?,
    ) {
        validatedVideoCache[file.absolutePath] =
            VideoValidationCacheEntry(
                lastModified = file.lastModified(),
                length = file.length(),
                checksum = checksum?.trim()?.lowercase(),
                checksumAlgorithm = checksumAlgorithm?.trim()?.lowercase(),
            )
    }

    /**
     * Returns the trimmed, lowercased checksum only if it is exactly 64 hex digits, the length of
     * a SHA-256 digest in hex. Null, blank, or any other length gives null. Uppercase hex passes
     * after lowercasing.
     */
    internal fun normalizeSha256Hex(checksum: String?): String? {
        val normalized = checksum?.trim()?.lowercase() ?: return null
        if (normalized.isEmpty()) return null
        return if (normalized.matches(Regex("^[0-9a-f]{64}$"))) normalized else null
    }

    /**
     * Streams the whole file through SHA-256 in BUFFER_SIZE chunks. Each digest byte is formatted
     * by HexByteFormatter and joined with no separator. Throws if the file cannot be opened.
     */
    internal fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(BUFFER_SIZE)
            var bytesRead: Int
            while (input.read(buffer).also { bytesRead = it } > 0) {
                digest.update(buffer, 0, bytesRead)
            }
        }
        return digest.digest().joinToString("", transform = HexByteFormatter)
    }

    /**
     * Checks only the expected values, in this order: missing or blank checksum, then format, then
     * algorithm. A null or blank algorithm is taken as sha256, and sha256 in any case passes;
     * names such as sha-256 or md5 are unsupported. Because format is checked first, a malformed
     * checksum reports INVALID_FORMAT even when the algorithm is also unsupported.
     */
    private fun validateExpectedChecksum(
        checksum: String?,
        checksumAlgorithm: String?,
    ): ChecksumValidation {
        val rawChecksum = checksum?.trim().orEmpty()
        if (rawChecksum.isEmpty()) return ChecksumValidation.MISSING

        if (normalizeSha256Hex(rawChecksum) == null) return ChecksumValidation.INVALID_FORMAT

        val algorithm = checksumAlgorithm?.trim()?.lowercase().orEmpty()
        if (algorithm.isNotEmpty() && algorithm != "sha256") {
            return ChecksumValidation.UNSUPPORTED_ALGORITHM
        }

        return ChecksumValidation.OK
    }

    /**
     * Hashes the file only after the expected values pass; otherwise it returns their status
     * without reading the file.
     */
    internal fun verifyFileChecksum(
        file: File,
        checksum: String?,
        checksumAlgorithm: String?,
    ): ChecksumValidation {
        val status = validateExpectedChecksum(checksum, checksumAlgorithm)
        if (status != ChecksumValidation.OK) return status

        // The assertions hold because OK above means the checksum is non-null and normalizes
        // successfully.
        val expected = normalizeSha256Hex(checksum!!.trim())!!
        val generated = sha256Hex(file)
        return if (generated == expected) ChecksumValidation.OK else ChecksumValidation.MISMATCH
    }

    /**
     * Every non-OK message begins with CHECKSUM_, which isRetryableError recognizes after
     * lowercasing.
     */
    internal fun checksumFailureMessage(status: ChecksumValidation): String {
        return when (status) {
            ChecksumValidation.MISSING -> "CHECKSUM_MISSING"
            ChecksumValidation.INVALID_FORMAT -> "CHECKSUM_INVALID"
            ChecksumValidation.UNSUPPORTED_ALGORITHM -> "CHECKSUM_UNSUPPORTED_ALGORITHM"
            ChecksumValidation.MISMATCH -> "CHECKSUM_MISMATCH"
            ChecksumValidation.OK -> "CHECKSUM_OK"
        }
    }

    /**
     * Logs only the problems found before hashing; MISMATCH and OK produce nothing here. For
     * INVALID_FORMAT, the raw value is shortened by shortHash.
     */
    internal fun logChecksumFailure(
        fileName: String,
        status: ChecksumValidation,
        checksum: String?,
    ) {
        when (status) {
            ChecksumValidation.MISSING ->
                Log.w(FileManager_TAG, "CHECKSUM_MISSING file=$fileName")
            ChecksumValidation.INVALID_FORMAT ->
                Log.w(
                    FileManager_TAG,
                    "CHECKSUM_INVALID file=$fileName expectedRaw=${shortHash(checksum)} len=${checksum?.trim()?.length ?: 0}",
                )
            ChecksumValidation.UNSUPPORTED_ALGORITHM ->
                Log.w(FileManager_TAG, "CHECKSUM_UNSUPPORTED_ALGORITHM file=$fileName")
            ChecksumValidation.MISMATCH -> {
                // Logged from isChecksumValid with generated hash.
            }
            ChecksumValidation.OK -> {
                // No warning for valid checksum.
            }
        }
    }

    /**
     * True only when the expected checksum is 64 hex digits and the algorithm is blank or sha256.
     */
    internal fun hasValidExpectedChecksum(
        checksum: String?,
        checksumAlgorithm: String?,
    ): Boolean = validateExpectedChecksum(checksum, checksumAlgorithm) == ChecksumValidation.OK

    internal fun logChecksumSkip(fileName: String) {
        Log.w(FileManager_TAG, "CHECKSUM_SKIP file=$fileName")
    }

    /**
     * Decides whether an item still needs downloading. For video and image types the answer is
     * true when no usable expected checksum exists, or when the cached copy passes validation.
     * Every other media type is always satisfied. The image path may delete a cached file that
     * fails its checksum, and the video path may hash the file.
     */
    internal fun isMediaCacheSatisfied(
        mediaType: String,
        fileName: String,
        checksum: String?,
        checksumAlgorithm: String?,
    ): Boolean {
        return when {
            mediaType.startsWith("video/") -> {
                !hasValidExpectedChecksum(checksum, checksumAlgorithm) ||
                    getCachedVideoPathSync(fileName, checksum, checksumAlgorithm) != null
            }
            mediaType.startsWith("image/") -> {
                !hasValidExpectedChecksum(checksum, checksumAlgorithm) ||
                    getCachedImagePath(fileName, checksum, checksumAlgorithm) != null
            }
            else -> true
        }
    }

    /**
     * Logs the reason, then throws with a CHECKSUM_ message, which the download wrappers treat as
     * non-retryable. Returns normally only for OK.
     */
    internal fun requireExpectedChecksum(
        fileName: String,
        checksum: String?,
        checksumAlgorithm: String?,
    ) {
        val status = validateExpectedChecksum(checksum, checksumAlgorithm)
        if (status != ChecksumValidation.OK) {
            logChecksumFailure(fileName, status, checksum)
            throw Exception(checksumFailureMessage(status))
        }
    }

    /**
     * Validate checksum
     */
    internal fun isChecksumValid(
        file: File,
        checksum: String?,
        checksumAlgorithm: String?,
    ): Boolean {
        // Logs and returns the verdict of verifyFileChecksum. OK and MISMATCH log shortened
        // hashes, and other statuses go through logChecksumFailure. On MISMATCH the file is hashed
        // a second time to get the value for the log.
        val raw = checksum?.trim().orEmpty()
        val status = verifyFileChecksum(file, checksum, checksumAlgorithm)
        return when (status) {
            ChecksumValidation.OK -> {
                val expected = normalizeSha256Hex(raw)!!
                Log.d(FileManager_TAG, "Checksum compare file=${file.name} expected=${shortHash(expected)} match=true")
                true
            }
            ChecksumValidation.MISMATCH -> {
                val expected = normalizeSha256Hex(raw)!!
                val generated = sha256Hex(file)
                Log.w(
                    FileManager_TAG,
                    "CHECKSUM_MISMATCH file=${file.name} expected=${shortHash(expected)} generated=${shortHash(generated)}",
                )
                false
            }
            else -> {
                logChecksumFailure(file.name, status, checksum)
                false
            }
        }
    }

    /**
     * Shortens long values for logs. Values up to 16 characters are kept whole; longer ones become
     * the first 8 characters, ..., and the last 8, so a 64-digit hash prints as 19 characters.
     */
    internal fun shortHash(value: String?): String {
        val normalized = value?.trim().orEmpty()
        if (normalized.isEmpty()) return "<empty>"
        if (normalized.length <= 16) return normalized
        return normalized.take(8) + "..." + normalized.takeLast(8)
    }

    /**
     * Clear in-memory validation, retry and lock state
     */
    fun cleanup() {
        // Clears the memo, retry counts and cooldowns, and lock objects. A thread already holding
        // an old lock keeps it, while new callers get fresh lock objects.
        validatedVideoCache.clear()
        fileRetryStates.clear()
        videoFileLocks.clear()
        activeVideoFileName = null
    }
}
