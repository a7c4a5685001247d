/*
 * Converts a retry notice for a template element into a DownloadProgress flagged isRetrying. The
 * retryMessage is copied from the incoming value, while file index, name and totals come from this
 * callback's fields.
 */
package me.selvenia.nsignage.manager.content

import java.util.concurrent.atomic.AtomicInteger
import me.selvenia.nsignage.model.data.DownloadProgress
import me.selvenia.nsignage.model.data.TemplateElement

private class TemplateElementRetryCallbackAlt(
    private val completedFiles: AtomicInteger,
    private val totalFiles: Int,
    private val progressCallback: ((DownloadProgress) -> Unit)?,
    private val fileIndex: Int,
    private val element: TemplateElement
) : (DownloadProgress) -> Unit {
    override fun invoke(retryProg: DownloadProgress) {
        // Only finished files count: for example, 5 of 8 done gives 500/8 = 62. A zero totalFiles
        // yields 0, and the result is clamped to 0..100; a negative fileIndex is reported as 0.
        val overallProgress = if (totalFiles > 0) {
            (completedFiles.get() * 100 / totalFiles)
        } else {
            0
        }
        progressCallback?.invoke(
            DownloadProgress(
                currentFileIndex = if (fileIndex >= 0) fileIndex + 1 else 0,
                totalFiles = totalFiles,
                currentFileName = element.fileName,
                overallProgress = overallProgress.coerceIn(0, 100),
                isDownloading = true,
                isRetrying = true,
                retryMessage = retryProg.retryMessage
            )
        )
    }
}
