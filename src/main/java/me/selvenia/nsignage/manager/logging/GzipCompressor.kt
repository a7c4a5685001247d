package me.selvenia.nsignage.manager.logging

import java.io.File
import java.util.zip.GZIPOutputStream

object GzipCompressor {
    fun gzip(source: File, output: File): Result<GzipArtifact> = runCatching {
        val raw = source.length()
        output.outputStream().use { fileOut ->
            GZIPOutputStream(fileOut).use { gzip ->
                source.inputStream().use { input ->
                    input.copyTo(gzip)
                }
            }
        }
        // The use blocks have closed the streams by now, so the length includes the gzip trailer;
        // any error becomes a failed Result, and the partly written output is deleted.
        if (!output.exists() || output.length() == 0L) {
            output.delete()
            error("Gzip output is empty")
        }
        GzipArtifact(output, raw, output.length())
    }.onFailure { output.delete() }
}
