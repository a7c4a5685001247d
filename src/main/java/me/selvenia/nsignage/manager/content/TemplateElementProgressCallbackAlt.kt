/*
 * Wraps a template element's per-file progress into a DownloadProgress with isRetrying false. A
 * negative fileIndex is reported as 0; any other index is shifted to 1-based for display.
 */
package me.selvenia.nsignage.manager.content

import java.util.concurrent.atomic.AtomicInteger
import me.selvenia.nsignage.model.data.DownloadProgress
import me.selvenia.nsignage.model.data.TemplateElement

private class TemplateElementProgressCallbackAlt(
    private val completedFiles: AtomicInteger,
    private val totalFiles: Int,
    private val progressCallback: ((DownloadProgress) -> Unit)?,
    private val fileIndex: Int,
    private val element: TemplateElement
) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        // Integer math: for example, 0 of 3 done at progress 90 gives 0 + 30 = 30. Completed files
        // weigh 100/total each, the value is clamped to 0..100, and a zero total reports 0.
        val fileProgressPercent = if (totalFiles > 0) {
            (completedFiles.get() * 100 / totalFiles) + (progress / totalFiles)
        } else {
            0
        }
        progressCallback?.invoke(
            DownloadProgress(
                currentFileIndex = if (fileIndex >= 0) fileIndex + 1 else 0,
                totalFiles = totalFiles,
                currentFileName = element.fileName,
                fileProgress = progress,
                overallProgress = fileProgressPercent.coerceIn(0, 100),
                isDownloading = true,
                isRetrying = false
            )
        )
    }
}
