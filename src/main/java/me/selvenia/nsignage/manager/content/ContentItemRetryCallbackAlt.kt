/*
 * Turns a retry notice for a content item into a DownloadProgress flagged isRetrying and
 * isDownloading. Only the retryMessage is taken from the incoming value; the other fields are
 * rebuilt from this callback's own state.
 */
package me.selvenia.nsignage.manager.content

import java.util.concurrent.atomic.AtomicInteger
import me.selvenia.nsignage.model.data.ContentItem
import me.selvenia.nsignage.model.data.DownloadProgress

private class ContentItemRetryCallbackAlt(
    private val completedFiles: AtomicInteger,
    private val totalFiles: Int,
    private val progressCallback: ((DownloadProgress) -> Unit)?,
    private val fileIndex: Int,
    private val contentItem: ContentItem
) : (DownloadProgress) -> Unit {
    override fun invoke(retryProg: DownloadProgress) {
        // Only completed files count: for example, 3 of 4 done gives 300/4 = 75. Zero totalFiles
        // gives 0, and the result is clamped to 0..100 before it is reported.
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
