package me.selvenia.nsignage.model.data

/** Cache scan output: entries with their total count and size in bytes. */
data class CacheScanResult(
    val entries: List<DeviceCacheListEntry>,
    val totalCount: Int,
    val totalBytes: Long,
)
