/*
 * Holds a free storage reading in two units, as megabytes and as bytes, each a Long.
 */
package me.selvenia.nsignage.model.data

data class DeviceStorageSnapshot (
    val free_mb: Long,
    val free_bytes: Long
)
