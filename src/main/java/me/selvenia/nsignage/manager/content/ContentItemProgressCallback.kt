/*
 * Reports one content item's download progress through the optional progressCallback. Overall
 * progress is estimated from the shared completed-file counter, which is read fresh on every call,
 * so updates from other downloads show up.
 */
package me.selvenia.nsignage.manager.content

import java.util.concurrent.atomic.AtomicInteger
import me.selvenia.nsignage.model.data.ContentItem
import me.selvenia.nsignage.model.data.DownloadProgress

private class ContentItemProgressCallback(
    private val completedFiles: AtomicInteger,
    private val totalFiles: Int,
    private val progressCallback: ((DownloadProgress) -> Unit)?,
    private val fileIndex: Int,
    private val contentItem: ContentItem
) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        // Integer math: for example, 2 of 4 files done at progress 50 gives 200/4 + 50/4 = 50 + 12
        // = 62. The result is clamped to 0..100, and a zero totalFiles gives 0 instead of dividing
        // by zero.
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
