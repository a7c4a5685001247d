/*
 * Fetches every video and image referenced by a list of playables into the local cache, reports
 * progress while it works, and returns a Result instead of throwing for ordinary errors. A first
 * pass collects the distinct (file name, kind) pairs that have a valid expected checksum. This
 * fixes the file count and each file's position for progress. If the network manager reports the
 * CMS as not ready, the run only checks the cache and succeeds or fails on that; if everything is
 * already cached it also stops early. Otherwise it may trim the cache, then walks the playables
 * again and downloads each distinct pair once through the FileManager, collecting failures as it
 * goes.
 */
package me.selvenia.nsignage.manager.content

import android.util.Log
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import me.selvenia.nsignage.model.data.DownloadProgress
import me.selvenia.nsignage.model.data.Playable
import me.selvenia.nsignage.model.data.PlayableType

/**
 * Holds one batch: the playables to fetch, the FileManager that does checksum tests, cache lookups
 * and downloads, and an optional listener for DownloadProgress events. Each invoke builds its own
 * counters and sets, so the instance keeps no run state between calls.
 */
internal class DownloadAllContentCoroutine(
    private val playables: List<Playable>,
    private val manager: FileManager,
    private val progressCallback: ((DownloadProgress) -> Unit)?
) {
    /**
     * Returns success when no download, element or playable was recorded as failed; files skipped
     * for an invalid checksum or an unknown media type do not count as failures. Any exception
     * other than cancellation that escapes the steps below is caught at the end and returned as a
     * failure.
     */
    suspend operator fun invoke(): Result<Unit> = try {
        Log.d("FileManager", "Starting download of ${playables.size} playables")

        // Read once; it picks between the offline cache-only path and the download path, and it is
        // not read again during the run.
        var cmsReady = manager.networkManager.isCmsReady()

        // mutableSetOf keeps insertion order, so the order in which pairs are first met here
        // becomes the file numbering used for totalProgress. The set also merges a file listed by
        // several playables into one entry. The kind is part of the key, so the same file name as
        // video and as image counts twice.
        val mediaItemsList = mutableSetOf<Pair<String, String>>()
        for (playable in playables) {
            // Only SIMPLE_CONTENT and TEMPLATE_LAYOUT carry media; other playable types add
            // nothing to the count.
            when (playable.playableType) {
                PlayableType.SIMPLE_CONTENT -> {
                    // A playable with no contentItem adds nothing.
                    playable.contentItem?.let { contentItem ->
                        when {
                            // The kind comes from the MIME prefix, with "video/" tested first;
                            // types matching neither prefix are left out of the count.
                            contentItem.media_type.startsWith("video/") -> {
                                // The same checksum test guards the download branches below, so a
                                // file without a valid expected checksum is neither counted nor
                                // downloaded.
                                if (manager.hasValidExpectedChecksum(
                                        contentItem.check_sum,
                                        contentItem.checksum_algorithm
                                    )
                                ) {
                                    mediaItemsList.add(Pair(contentItem.file_name, "video"))
                                }
                            }

                            contentItem.media_type.startsWith("image/") -> {
                                if (manager.hasValidExpectedChecksum(
                                        contentItem.check_sum,
                                        contentItem.checksum_algorithm
                                    )
                                ) {
                                    mediaItemsList.add(Pair(contentItem.file_name, "image"))
                                }
                            }
                        }
                    }
                }

                PlayableType.TEMPLATE_LAYOUT -> {
                    // Template elements are counted with the same prefix and checksum rules as
                    // simple content; a null layout contributes nothing.
                    playable.templateLayout?.elements?.forEach { element ->
                        when {
                            element.mediaType.startsWith("video/") -> {
                                if (manager.hasValidExpectedChecksum(
                                        element.checkSum,
                                        element.checksumAlgorithm
                                    )
                                ) {
                                    mediaItemsList.add(
                                        Pair(
                                            element.fileName,
                                            "video"
                                        )
                                    )
                                }
                            }

                            element.mediaType.startsWith("image/") -> {
                                if (manager.hasValidExpectedChecksum(
                                        element.checkSum,
                                        element.checksumAlgorithm
                                    )
                                ) {
                                    mediaItemsList.add(
                                        Pair(
                                            element.fileName,
                                            "image"
                                        )
                                    )
                                }
                            }
                        }
                    }
                }

                else -> {}
            }
        }
        // Counts distinct pairs, not playables or elements; it can be 0 when nothing qualifies.
        val totalFiles = mediaItemsList.size
        // Maps each pair to its zero-based position in first-seen order. For example, pairs met as
        // (a.mp4, video) then (b.png, image) get 0 and 1. The download loop looks up this index to
        // compute totalProgress.
        val mediaItemIds = mediaItemsList.toList().withIndex().associate { it.value to it.index }

        // With the CMS not ready, nothing is downloaded and no progress event is sent. The run
        // succeeds only if the cache already satisfies every playable.
        if (!cmsReady) {
            // Every content item and element is passed to isMediaCacheSatisfied with type, name,
            // checksum and algorithm, without the prefix and checksum filter used when counting. A
            // null contentItem, a null layout and other playable types count as satisfied, and an
            // empty playables list passes at once.
            if (playables.all { playable ->
                    when (playable.playableType) {
                        PlayableType.SIMPLE_CONTENT -> {
                            val contentItem = playable.contentItem
                            contentItem == null || manager.isMediaCacheSatisfied(
                                contentItem.media_type,
                                contentItem.file_name,
                                contentItem.check_sum,
                                contentItem.checksum_algorithm
                            )
                        }

                        PlayableType.TEMPLATE_LAYOUT -> {
                            playable.templateLayout?.elements?.all { element ->
                                manager.isMediaCacheSatisfied(
                                    element.mediaType,
                                    element.fileName,
                                    element.checkSum,
                                    element.checksumAlgorithm
                                )
                            } ?: true
                        }

                        else -> true
                    }
                }) {
                Log.d("FileManager", "All content available in cache (offline mode)")
                // Leaves invoke entirely, so neither the download loop nor the final progress
                // event runs.
                return@invoke Result.success(Unit)
            } else {
                Log.w("FileManager", "Required files not cached, cannot proceed offline")
                // The failure carries a fixed message and no file names, so the Result alone does
                // not tell the caller which files were missing.
                return@invoke Result.failure(Exception("Required files not cached"))
            }
        }

        // Same test as the offline branch, but here a miss leads to downloading instead of
        // failing. When everything is cached, no progress event is sent and no cache trimming
        // happens.
        if (playables.all { playable ->
                when (playable.playableType) {
                    PlayableType.SIMPLE_CONTENT -> {
                        val contentItem = playable.contentItem
                        contentItem == null || manager.isMediaCacheSatisfied(
                            contentItem.media_type,
                            contentItem.file_name,
                            contentItem.check_sum,
                            contentItem.checksum_algorithm
                        )
                    }

                    PlayableType.TEMPLATE_LAYOUT -> {
                        playable.templateLayout?.elements?.all { element ->
                            manager.isMediaCacheSatisfied(
                                element.mediaType,
                                element.fileName,
                                element.checkSum,
                                element.checksumAlgorithm
                            )
                        } ?: true
                    }

                    else -> true
                }
            }) {
            Log.d("FileManager", "All files already cached, skipping download")
            return Result.success(Unit)
        }

        // Opening event with totalProgress 0 and the file count, sent before trimming and before
        // any download.
        progressCallback?.invoke(
            DownloadProgress(
                totalFiles = totalFiles,
                totalProgress = 0,
                startDownload = true
            )
        )

        // The limit is 3 GiB in bytes. Multiplication runs left to right, so 3*1024*1024 = 3145728
        // still fits in Int, and the last factor being Long makes the product 3221225472 a Long,
        // above Int.MAX_VALUE 2147483647. The check runs once, before any download in this run.
        if (manager.totalCacheSize > 3 * 1024 * 1024 * 1024L) {
            Log.w("FileManager", "Cache size exceeded, clearing old files")
            manager.clearOldestFiles()
        }

        // Counts successful downloads only, and progress events report it as currentFileIndex. It
        // therefore lags behind a file's position in mediaItemIds when earlier files failed. Being
        // atomic, reads from the progress lambdas see the latest increment even if the manager
        // calls them on another thread.
        val downloadedCount = AtomicInteger(0)
        // Holds file names for failed downloads and elements, plus playable ids when a whole
        // playable throws, which is why the element type is Any. Only its size and joined text are
        // used.
        val failedDownloads = mutableListOf<Any>()
        // Set.add returns false for a pair already attempted in this run. A file shared by several
        // playables is therefore fetched once, and a repeat of a file that failed is neither
        // retried nor counted again.
        val processedMediaItems = mutableSetOf<Pair<String, String>>() // To track processed media items

        // This second pass applies the same type, prefix and checksum rules as the counting pass,
        // so every pair downloaded here normally has an entry in mediaItemIds.
        for (playable in playables) {
            // An exception other than cancellation that is not caught further in ends only this
            // playable. Its id is recorded as a failure and the remaining playables still run.
            try {
                when (playable.playableType) {
                    PlayableType.SIMPLE_CONTENT -> {
                        // continue inside this when moves the enclosing for loop on to the next
                        // playable.
                        val contentItem = playable.contentItem ?: continue
                        when {
                            contentItem.media_type.startsWith("video/") -> {
                                if (manager.hasValidExpectedChecksum(
                                        contentItem.check_sum,
                                        contentItem.checksum_algorithm
                                    )
                                ) {
                                    val mediaItem = Pair(contentItem.file_name, "video")
                                    // Only the first occurrence of a pair reaches the download;
                                    // later duplicates do nothing.
                                    if (processedMediaItems.add(mediaItem)) {
                                        // The -1 fallback is reached only if the checksum test
                                        // disagrees with the counting pass; it makes totalProgress
                                        // (0 / totalFiles) * 100 = 0.
                                        val fileIndex = mediaItemIds[mediaItem] ?: -1
                                        // The manager gets two listeners. downloadIndexer receives
                                        // a bare value that is forwarded as currentFileProgress;
                                        // progressCallback receives an object whose progress,
                                        // sizes and speed are copied over. Inside both lambdas,
                                        // progressCallback means this class's listener, not the
                                        // named argument. totalProgress stays fixed during a file
                                        // at (fileIndex + 1) / totalFiles * 100, truncated: index
                                        // 1 of 4 gives 50, and index 0 of 3 gives 33.
                                        val result = manager.downloadVideoWithRetry(
                                            playable = playable,
                                            downloadIndexer = { progress ->
                                                progressCallback?.invoke(
                                                    DownloadProgress(
                                                        currentFileIndex = downloadedCount.get(),
                                                        totalFiles = totalFiles,
                                                        currentFileName = contentItem.file_name,
                                                        currentFileProgress = progress,
                                                        totalProgress = (((fileIndex + 1).toFloat() / totalFiles.toFloat()) * 100).toInt()
                                                    )
                                                )
                                            },
                                            progressCallback = { progress ->
                                                progressCallback?.invoke(
                                                    DownloadProgress(
                                                        currentFileIndex = downloadedCount.get(),
                                                        totalFiles = totalFiles,
                                                        currentFileName = contentItem.file_name,
                                                        currentFileProgress = progress.currentFileProgress,
                                                        totalProgress = (((fileIndex + 1).toFloat() / totalFiles.toFloat()) * 100).toInt(),
                                                        currentFileDownloadedSize = progress.currentFileDownloadedSize,
                                                        currentFileTotalSize = progress.currentFileTotalSize,
                                                        currentFileSpeed = progress.currentFileSpeed
                                                    )
                                                )
                                            }
                                        )
                                        // Only a successful Result advances downloadedCount; a
                                        // failed one records the file name and the loop moves on.
                                        if (result.isSuccess) {
                                            downloadedCount.incrementAndGet()
                                        } else {
                                            failedDownloads.add(contentItem.file_name)
                                        }
                                    }
                                } else {
                                    // A file with an invalid checksum is only logged; it is not
                                    // added to failures, so it does not make the run fail.
                                    manager.logChecksumSkip(contentItem.file_name)
                                }
                            }

                            // Same steps as the video branch but through downloadImageWithRetry
                            // under the "image" kind, so an image and a video with the same file
                            // name are tracked separately.
                            contentItem.media_type.startsWith("image/") -> {
                                if (manager.hasValidExpectedChecksum(
                                        contentItem.check_sum,
                                        contentItem.checksum_algorithm
                                    )
                                ) {
                                    val mediaItem = Pair(contentItem.file_name, "image")
                                    if (processedMediaItems.add(mediaItem)) {
                                        val fileIndex = mediaItemIds[mediaItem] ?: -1
                                        val result = manager.downloadImageWithRetry(
                                            playable = playable,
                                            downloadIndexer = { progress ->
                                                progressCallback?.invoke(
                                                    DownloadProgress(
                                                        currentFileIndex = downloadedCount.get(),
                                                        totalFiles = totalFiles,
                                                        currentFileName = contentItem.file_name,
                                                        currentFileProgress = progress,
                                                        totalProgress = (((fileIndex + 1).toFloat() / totalFiles.toFloat()) * 100).toInt()
                                                    )
                                                )
                                            },
                                            progressCallback = { progress ->
                                                progressCallback?.invoke(
                                                    DownloadProgress(
                                                        currentFileIndex = downloadedCount.get(),
                                                        totalFiles = totalFiles,
                                                        currentFileName = contentItem.file_name,
                                                        currentFileProgress = progress.currentFileProgress,
                                                        totalProgress = (((fileIndex + 1).toFloat() / totalFiles.toFloat()) * 100).toInt(),
                                                        currentFileDownloadedSize = progress.currentFileDownloadedSize,
                                                        currentFileTotalSize = progress.currentFileTotalSize,
                                                        currentFileSpeed = progress.currentFileSpeed
                                                    )
                                                )
                                            }
                                        )
                                        if (result.isSuccess) {
                                            downloadedCount.incrementAndGet()
                                        } else {
                                            failedDownloads.add(contentItem.file_name)
                                        }
                                    }
                                } else {
                                    manager.logChecksumSkip(contentItem.file_name)
                                }
                            }

                            else -> {
                                // Unknown media types are logged and skipped without counting as a
                                // failure.
                                Log.w(
                                    "FileManager",
                                    "Skipping unknown media type: ${contentItem.media_type}"
                                )
                            }
                        }
                    }

                    PlayableType.TEMPLATE_LAYOUT -> {
                        // A null layout skips the playable without recording a failure.
                        val layout = playable.templateLayout ?: continue
                        for (element in layout.elements) {
                            // This per-element try means an exception in one element records that
                            // element's file name and lets the rest of the layout continue.
                            try {
                                when {
                                    element.mediaType.startsWith("video/") -> {
                                        if (manager.hasValidExpectedChecksum(
                                                element.checkSum,
                                                element.checksumAlgorithm
                                            )
                                        ) {
                                            val mediaItem = Pair(element.fileName, "video")
                                            if (processedMediaItems.add(mediaItem)) {
                                                val fileIndex = mediaItemIds[mediaItem] ?: -1
                                                // Template downloads are driven by the element
                                                // rather than the playable; progress reporting
                                                // matches the simple-content branches, with the
                                                // element's file name and index.
                                                val result = manager.downloadTemplateVideoWithRetry(
                                                    templateElement = element,
                                                    downloadIndexer = { progress ->
                                                        progressCallback?.invoke(
                                                            DownloadProgress(
                                                                currentFileIndex = downloadedCount.get(),
                                                                totalFiles = totalFiles,
                                                                currentFileName = element.fileName,
                                                                currentFileProgress = progress,
                                                                totalProgress = (((fileIndex + 1).toFloat() / totalFiles.toFloat()) * 100).toInt()
                                                            )
                                                        )
                                                    },
                                                    progressCallback = { progress ->
                                                        progressCallback?.invoke(
                                                            DownloadProgress(
                                                                currentFileIndex = downloadedCount.get(),
                                                                totalFiles = totalFiles,
                                                                currentFileName = element.fileName,
                                                                currentFileProgress = progress.currentFileProgress,
                                                                totalProgress = (((fileIndex + 1).toFloat() / totalFiles.toFloat()) * 100).toInt(),
                                                                currentFileDownloadedSize = progress.currentFileDownloadedSize,
                                                                currentFileTotalSize = progress.currentFileTotalSize,
                                                                currentFileSpeed = progress.currentFileSpeed
                                                            )
                                                        )
                                                    }
                                                )
                                                if (result.isSuccess) {
                                                    downloadedCount.incrementAndGet()
                                                } else {
                                                    failedDownloads.add(element.fileName)
                                                }
                                            }
                                        } else {
                                            // As with simple content, an invalid checksum is
                                            // logged but not treated as a failure.
                                            manager.logChecksumSkip(element.fileName)
                                        }
                                    }

                                    element.mediaType.startsWith("image/") -> {
                                        if (manager.hasValidExpectedChecksum(
                                                element.checkSum,
                                                element.checksumAlgorithm
                                            )
                                        ) {
                                            val mediaItem = Pair(element.fileName, "image")
                                            if (processedMediaItems.add(mediaItem)) {
                                                val fileIndex = mediaItemIds[mediaItem] ?: -1
                                                // Image counterpart of the template video branch,
                                                // keyed under "image".
                                                val result = manager.downloadTemplateImageWithRetry(
                                                    templateElement = element,
                                                    downloadIndexer = { progress ->
                                                        progressCallback?.invoke(
                                                            DownloadProgress(
                                                                currentFileIndex = downloadedCount.get(),
                                                                totalFiles = totalFiles,
                                                                currentFileName = element.fileName,
                                                                currentFileProgress = progress,
                                                                totalProgress = (((fileIndex + 1).toFloat() / totalFiles.toFloat()) * 100).toInt()
                                                            )
                                                        )
                                                    },
                                                    progressCallback = { progress ->
                                                        progressCallback?.invoke(
                                                            DownloadProgress(
                                                                currentFileIndex = downloadedCount.get(),
                                                                totalFiles = totalFiles,
                                                                currentFileName = element.fileName,
                                                                currentFileProgress = progress.currentFileProgress,
                                                                totalProgress = (((fileIndex + 1).toFloat() / totalFiles.toFloat()) * 100).toInt(),
                                                                currentFileDownloadedSize = progress.currentFileDownloadedSize,
                                                                currentFileTotalSize = progress.currentFileTotalSize,
                                                                currentFileSpeed = progress.currentFileSpeed
                                                            )
                                                        )
                                                    }
                                                )
                                                if (result.isSuccess) {
                                                    downloadedCount.incrementAndGet()
                                                } else {
                                                    failedDownloads.add(element.fileName)
                                                }
                                            }
                                        } else {
                                            manager.logChecksumSkip(element.fileName)
                                        }
                                    }

                                    else -> {
                                        Log.w(
                                            "FileManager",
                                            "Skipping unknown template element media type: ${element.mediaType}"
                                        )
                                    }
                                }
                            } catch (e: CancellationException) {
                                // CancellationException is an Exception, so without this rethrow
                                // ahead of the generic catch a cancelled coroutine would be
                                // recorded as an element failure and the loop would keep going.
                                throw e
                            } catch (e: Exception) {
                                Log.w(
                                    "FileManager",
                                    "Failed to download template element ${element.contentId}: ${e.message}"
                                )
                                // The log names the element's contentId, but the failure entry is
                                // its file name.
                                failedDownloads.add(element.fileName)
                            }
                        }
                    }

                    else -> {}
                }
            } catch (e: CancellationException) {
                // Same rethrow at playable level, so cancellation stops the whole loop.
                throw e
            } catch (e: Exception) {
                Log.w("FileManager", "Failed to process playable ${playable.id}: ${e.message}")
                // The playable's id stands in for the failed files here, since the point of
                // failure inside the playable is not known.
                failedDownloads.add(playable.id)
            }
        }

        // The failure message counts entries in failedDownloads, which can mix file names and
        // playable ids. The 100 percent event below is sent only when nothing failed.
        if (failedDownloads.isNotEmpty()) {
            Log.e(
                "FileManager",
                "Some files failed to download: ${failedDownloads.joinToString()}"
            )
            Result.failure(Exception("Failed to download ${failedDownloads.size} file(s)"))
        } else {
            Log.d("FileManager", "All content downloaded successfully")
            // Closing event with totalProgress 100, keeping startDownload true like the opening
            // event.
            progressCallback?.invoke(
                DownloadProgress(
                    totalFiles = totalFiles,
                    totalProgress = 100,
                    startDownload = true
                )
            )
            Result.success(Unit)
        }
    } catch (e: CancellationException) {
        // Rethrows cancellation from the checks and downloads above, so the caller's coroutine is
        // cancelled instead of receiving a failed Result.
        throw e
    } catch (e: Exception) {
        // Any other exception, for example from isCmsReady, the cache checks or clearOldestFiles,
        // ends the run as a failure that carries that exception.
        Log.e("FileManager", "Error downloading content", e)
        Result.failure(e)
    }
}
