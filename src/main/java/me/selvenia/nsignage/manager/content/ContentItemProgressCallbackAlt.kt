/*
 * Wraps a content item's per-file progress into a DownloadProgress with isRetrying false. A
 * negative fileIndex is reported as 0; any other index is shifted to 1-based, so the first file
 * shows as 1.
 */
package me.selvenia.nsignage.manager.content

import java.util.concurrent.atomic.AtomicInteger
import me.selvenia.nsignage.model.data.ContentItem
import me.selvenia.nsignage.model.data.DownloadProgress

private class ContentItemProgressCallbackAlt(
    private val completedFiles: AtomicInteger,
    private val totalFiles: Int,
    private val progressCallback: ((DownloadProgress) -> Unit)?,
    private val fileIndex: Int,
    private val contentItem: ContentItem
) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        // Finished files contribute completed*100/total and the current file adds progress/total.
        // For example, 1 of 2 done at progress 30 gives 50 + 15 = 65, clamped to 0..100, and 0
        // when there are no files.
        val fileProgressPercent = if (totalFiles > 0) {
            (completedFiles.get() * 100 / totalFiles) + (progress / totalFiles)
        } else {
            0
        }
        progressCallback?.invoke(
            DownloadProgress(
                currentFileIndex = if (fileIndex >= 0) fileIndex + 1 else 0,
                totalFiles = totalFiles,
                currentFileName = contentItem.file_name,
                fileProgress = progress,
                overallProgress = fileProgressPercent.coerceIn(0, 100),
                isDownloading = true,
                isRetrying = false
            )
        )
    }
}
