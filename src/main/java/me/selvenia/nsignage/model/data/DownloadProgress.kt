/*
 * Snapshot of a multi-file download, covering per-file and overall progress, byte counts, speed
 * and retry state. With all defaults, isDownloading is still true.
 */
package me.selvenia.nsignage.model.data

data class DownloadProgress(
    val currentFileIndex: Int = 0,
    val totalFiles: Int = 0,
    val currentFileName: String = "",
    val fileProgress: Int = 0,
    val overallProgress: Int = 0,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val speed: Long = 0L,
    val estimatedTimeRemaining: Long = 0L,
    val isDownloading: Boolean = true,
    val isRetrying: Boolean = false,
    val retryMessage: String = ""
)
