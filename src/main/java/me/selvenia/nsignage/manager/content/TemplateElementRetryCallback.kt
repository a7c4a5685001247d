/*
 * Reports a retry of a template element's download, forwarding the incoming retryMessage. Overall
 * progress reflects only files already counted as completed in the shared counter, not partial
 * progress on the current file.
 */
package me.selvenia.nsignage.manager.content

import java.util.concurrent.atomic.AtomicInteger
import me.selvenia.nsignage.model.data.DownloadProgress
import me.selvenia.nsignage.model.data.TemplateElement

private class TemplateElementRetryCallback(
    private val completedFiles: AtomicInteger,
    private val totalFiles: Int,
    private val progressCallback: ((DownloadProgress) -> Unit)?,
    private val fileIndex: Int,
    private val element: TemplateElement
) : (DownloadProgress) -> Unit {
    override fun invoke(retryProg: DownloadProgress) {
        // Integer division: for example, 2 of 3 files completed gives 200/3 = 66. With zero
        // totalFiles it reports 0 instead of dividing, and the value is clamped to 0..100.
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
