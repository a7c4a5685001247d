/*
 * Reports a template element's download progress through the optional progressCallback, naming the
 * file by element.fileName. Overall progress combines the shared completed-file counter, read on
 * each call, with this file's progress value.
 */
package me.selvenia.nsignage.manager.content

import java.util.concurrent.atomic.AtomicInteger
import me.selvenia.nsignage.model.data.DownloadProgress
import me.selvenia.nsignage.model.data.TemplateElement

private class TemplateElementProgressCallback(
    private val completedFiles: AtomicInteger,
    private val totalFiles: Int,
    private val progressCallback: ((DownloadProgress) -> Unit)?,
    private val fileIndex: Int,
    private val element: TemplateElement
) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        // Finished files add completed*100/total and the current file adds progress/total, all in
        // integer math. For example, 3 of 5 done at progress 40 gives 60 + 8 = 68, clamped to
        // 0..100, and 0 when totalFiles is 0.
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
