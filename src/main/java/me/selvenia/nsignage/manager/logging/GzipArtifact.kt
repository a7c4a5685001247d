/*
 * Holds a gzip output file with its sizes before and after compression.
 */
package me.selvenia.nsignage.manager.logging

import java.io.File

data class GzipArtifact(
    val file: File,
    val rawSizeBytes: Long,
    val compressedSizeBytes: Long
)
