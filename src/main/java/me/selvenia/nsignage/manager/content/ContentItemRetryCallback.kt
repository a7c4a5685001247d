/*
 * Reports a retry of a content item's download, passing on the incoming retryMessage. Overall
 * progress comes from finished files only, leaving out the current file's partial progress, and is
 * read from the shared counter on each call.
 */
package me.selvenia.nsignage.manager.content

import java.util.concurrent.atomic.AtomicInteger
import me.selvenia.nsignage.model.data.ContentItem
import me.selvenia.nsignage.model.data.DownloadProgress

private class ContentItemRetryCallback(
    private val completedFiles: AtomicInteger,
    private val totalFiles: Int,
    private val progressCallback: ((DownloadProgress) -> Unit)?,
    private val fileIndex: Int,
    private val contentItem: ContentItem
) : (DownloadProgress) -> Unit {
    override fun invoke(retryProg: DownloadProgress) {
        // Integer division: for example, 1 of 3 files completed gives 100/3 = 33. A zero
        // totalFiles yields 0 rather than dividing, and the value is clamped to 0..100 before
        // sending.
        val overallProgress = if (totalFiles > 0) {
            (completedFiles.get() * 100 / totalFiles)
        } else {
            0
        }
        progressCallback?.invoke(
            DownloadProgress(
                currentFileIndex = if (fileIndex >= 0) fileIndex + 1 else 0,
                totalFiles = totalFiles,
                currentFileName = contentItem.file_name,
                overallProgress = overallProgress.coerceIn(0, 100),
                isDownloading = true,
                isRetrying = true,
                retryMessage = retryProg.retryMessage
            )
        )
    }
}
