/*
 * Describes one cached item; only the name and size in bytes are required.
 */
package me.selvenia.nsignage.model.data

data class DeviceCacheListEntry(
    val name: String,
    val path: String? = null,
    val size_bytes: Long,
    val modified_at: String? = null,
    val type: String? = null,
)
