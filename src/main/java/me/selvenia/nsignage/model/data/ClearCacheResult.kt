/*
 * Holds how many bytes and how many items a cache clear freed.
 */
package me.selvenia.nsignage.model.data

data class ClearCacheResult(
    val freedBytes: Long,
    val freedCount: Int
)
