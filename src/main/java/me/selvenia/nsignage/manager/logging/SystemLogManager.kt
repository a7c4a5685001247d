package me.selvenia.nsignage.manager.logging

import android.content.Context
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Captures Android system logs to local files and builds a debug log bundle.
 *
 * The collector continuously records the `main` logcat buffer into rotating
 * files and keeps an age/count/size capped retention policy.
 */
class SystemLogManager private constructor(private val context: Context) {
    /**
     * Dispatchers.IO suits the blocking process reads and file writes. SupervisorJob keeps a
     * failed child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val logsDir = File(context.filesDir, "system-logs")
    /**
     * Snapshots and bundles sit in subdirectories of logsDir. The isFile filters used on logsDir
     * therefore never touch them.
     */
    private val snapshotDir = File(logsDir, "snapshot")
    private val bundleDir = File(logsDir, "bundle")

    /**
     * Timestamps have one-second resolution, so two files named within the same second get the
     * same name.
     */
    private val timestampFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)

    private var captureJob: Job? = null
    private var logcatProcess: Process? = null

    init {
        logsDir.mkdirs()
        snapshotDir.mkdirs()
        bundleDir.mkdirs()
    }

    /**
     * Start continuous log capture.
     */
    fun start() {
        // A second call while capture is running returns here instead of starting a parallel
        // logcat reader.
        if (captureJob?.isActive == true) return

        Log.d(TAG, "Starting continuous system log capture")
        // Each pass runs one logcat session until it ends or throws, kills the process, waits,
        // then starts a new session. This keeps capture going after logcat exits or an error
        // occurs.
        captureJob = scope.launch {
            while (isActive) {
                try {
                    captureMainBufferContinuously()
                } catch (e: Exception) {
                    Log.e(TAG, "Continuous log capture failed", e)
                } finally {
                    stopProcess()
                }

                // delay is the cancellation point that ends this loop once the job is cancelled.
                delay(CAPTURE_RESTART_DELAY_MS)
            }
        }
    }

    private suspend fun captureMainBufferContinuously() {
        // redirectErrorStream merges logcat's stderr into the stream read below, so its error
        // output lands in the log file too.
        val process = ProcessBuilder("logcat", "-v", "threadtime", "-b", BUFFER_MAIN)
            .redirectErrorStream(true)
            .start()

        // Stored so stopProcess can destroy it from the restart loop or cleanup.
        logcatProcess = process

        val reader = process.inputStream.bufferedReader()
        var currentFile = createLogFile()
        var writer: BufferedWriter = currentFile.bufferedWriter()
        var linesWritten = 0

        try {
            while (coroutineContext.isActive) {
                // readLine blocks until logcat prints a line. It returns null when the process
                // exits or is destroyed, which ends this session.
                val line = reader.readLine() ?: break
                writer.appendLine(line)
                linesWritten++

                if (linesWritten >= FLUSH_EVERY_N_LINES) {
                    writer.flush()
                    linesWritten = 0
                }

                // Rotation happens once the file reaches 5,242,880 bytes (5 MiB). The old writer
                // is closed before retention runs, so the full file is counted.
                if (currentFile.length() >= MAX_LOG_FILE_BYTES) {
                    writer.flush()
                    writer.close()

                    enforceRetention()
                    currentFile = createLogFile()
                    writer = currentFile.bufferedWriter()
                }
            }
        } finally {
            try {
                writer.flush()
                writer.close()
            } catch (_: Exception) {
                // Ignore close errors
            }

            try {
                reader.close()
            } catch (_: Exception) {
                // Ignore close errors
            }

            // Retention also runs when a session ends, including on failure, so rotated files are
            // capped even if capture keeps restarting.
            enforceRetention()
        }
    }

    /**
     * Build a single debug log bundle by concatenating fresh logcat snapshots
     * and recent system log files into one file on disk.
     */
    @Synchronized
    fun createDebugLogFile(includeEvents: Boolean): Result<File> {
        // runCatching turns any exception, including the error() calls below, into a failed Result
        // that onFailure logs.
        return runCatching {
            Log.d(TAG, "Creating debug log file, includeEvents=$includeEvents")

            enforceRetention()
            // Clearing first leaves only the snapshots taken by this call in snapshotDir.
            clearOldSnapshots()

            // Get live snapshots
            val snapshots = mutableListOf<File>()
            snapshots.add(dumpBufferToSnapshot(BUFFER_MAIN))
            snapshots.add(dumpBufferToSnapshot(BUFFER_SYSTEM))
            snapshots.add(dumpBufferToSnapshot(BUFFER_CRASH))
            if (includeEvents) {
                snapshots.add(dumpBufferToSnapshot(BUFFER_EVENTS))
            }

            // Get saved system log files (most recent first)
            val systemLogFiles = logsDir
                .listFiles { file -> file.isFile && file.extension == "log" }
                ?.sortedByDescending { it.lastModified() }
                ?: emptyList()

            // Build bundle
            val bundle = File(bundleDir, "debug_${timestamp()}.log")

            // Snapshots are written first. Rotated system logs follow newest first, so the oldest
            // files are the ones dropped when the cap is hit.
            FileOutputStream(bundle).use { out ->
                // Include snapshots first
                val filesToInclude = (snapshots + systemLogFiles)
                    .distinctBy { it.absolutePath }

                for (file in filesToInclude) {
                    if (!file.exists() || !file.isFile) continue
                    // Size is checked before each chunk, so the last chunk can carry the file past
                    // the cap; the bundle is cut back to the cap once all files are copied.
                    if (out.channel.size() >= MAX_OUTPUT_BYTES) break

                    val header = "===== ${file.name} =====\n"
                    out.write(header.toByteArray())

                    file.inputStream().use { input ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        // Copies in DEFAULT_BUFFER_SIZE chunks and stops once the output reaches
                        // 31,457,280 bytes (30 MiB).
                        while (out.channel.size() < MAX_OUTPUT_BYTES) {
                            val read = input.read(buffer)
                            if (read <= 0) break
                            out.write(buffer, 0, read)
                        }
                    }

                    out.write("\n".toByteArray())
                }
                // truncate only shrinks the file, so a bundle already under the cap is left as it
                // is.
                out.channel.truncate(MAX_OUTPUT_BYTES)
            }

            // An empty bundle, for example when every buffer dump was empty, is deleted and
            // reported as a failure.
            if (!bundle.exists() || bundle.length() == 0L) {
                bundle.delete()
                error("Debug log is empty")
            }

            if (bundle.length() > MAX_OUTPUT_BYTES) {
                bundle.delete()
                error("Debug log exceeded 30MB cap")
            }

            Log.d(TAG, "Debug log file created: ${bundle.name}, size=${bundle.length()} bytes")
            bundle
        }.onFailure { error ->
            Log.e(TAG, "Failed to create debug log file", error)
        }
    }

    private fun dumpBufferToSnapshot(bufferName: String): File {
        val snapshot = File(snapshotDir, "snapshot_${bufferName}_${timestamp()}.log")

        val process = ProcessBuilder("logcat", "-d", "-v", "threadtime", "-b", bufferName)
            .redirectErrorStream(true)
            .start()

        process.inputStream.use { input ->
            snapshot.outputStream().use { output ->
                input.copyTo(output)
            }
        }

        // The stream is read to its end before waitFor, so logcat never blocks on a full pipe
        // while this waits.
        process.waitFor()
        return snapshot
    }

    private fun createLogFile(): File {
        // An existing file with the same timestamp is reused. bufferedWriter opens it fresh rather
        // than appending.
        val logFile = File(logsDir, "system_${timestamp()}.log")
        if (!logFile.exists()) {
            logFile.createNewFile()
        }
        Log.d(TAG, "Created system log file: ${logFile.name}")
        return logFile
    }

    /**
     * Deletes expired log files and enforces the file count and total size caps.
     */
    @Synchronized
    fun enforceRetention() {
        // A single now is used for both the log and bundle age checks.
        val now = System.currentTimeMillis()

        // Delete old files by age
        val oldFiles = logsDir
            .listFiles { file -> file.isFile && file.extension == "log" }
            ?.sortedBy { it.lastModified() }
            ?.toMutableList()
            ?: mutableListOf()

        // MAX_AGE_MS is 604,800,000 ms, so a file last modified eight days ago is deleted.
        oldFiles
            .filter { now - it.lastModified() > MAX_AGE_MS }
            .forEach { it.delete() }

        // Enforce max file count
        val remainingFiles = logsDir
            .listFiles { file -> file.isFile && file.extension == "log" }
            ?.sortedBy { it.lastModified() }
            ?.toMutableList()
            ?: mutableListOf()

        // The list is sorted oldest first. With 16 files, the two oldest are deleted and the 14
        // newest remain.
        while (remainingFiles.size > MAX_FILES) {
            val oldest = remainingFiles.removeFirstOrNull() ?: break
            oldest.delete()
        }

        // Enforce total size cap
        var totalSize = remainingFiles.sumOf { it.length() }
        // For example, twelve 5 MiB files total 60 MiB. Deleting the two oldest brings the total
        // to 50 MiB, which is not above the cap, so the loop stops.
        while (totalSize > MAX_TOTAL_BYTES && remainingFiles.isNotEmpty()) {
            val oldest = remainingFiles.removeFirst()
            totalSize -= oldest.length()
            oldest.delete()
        }

        // Bundles are only limited by age; the count and size caps apply to logsDir files alone.
        cleanupOldBundles(now)
    }

    private fun clearOldSnapshots() {
        snapshotDir.listFiles()?.forEach { file ->
            if (file.isFile) file.delete()
        }
    }

    private fun cleanupOldBundles(now: Long) {
        bundleDir.listFiles()?.forEach { file ->
            if (file.isFile && now - file.lastModified() > MAX_AGE_MS) {
                file.delete()
            }
        }
    }

    /**
     * SimpleDateFormat is not thread-safe, so calls from the capture coroutine and
     * createDebugLogFile are serialized on it.
     */
    private fun timestamp(): String = synchronized(timestampFormat) { timestampFormat.format(Date()) }

    private fun stopProcess() {
        try {
            // Destroying logcat ends its output stream, which unblocks a readLine waiting in
            // captureMainBufferContinuously.
            logcatProcess?.destroy()
        } catch (_: Exception) {
            // Ignore destroy errors
        } finally {
            logcatProcess = null
        }
    }

    fun cleanup() {
        captureJob?.cancel()
        stopProcess()
        // Cancelling the scope also stops any other coroutine launched in it, beyond captureJob.
        scope.coroutineContext.cancel()
        Log.d(TAG, "System log manager cleaned up")
    }

    companion object {
        private const val TAG = "SystemLogManager"

        private const val BUFFER_MAIN = "main"
        private const val BUFFER_SYSTEM = "system"
        private const val BUFFER_CRASH = "crash"
        private const val BUFFER_EVENTS = "events"

        private const val MAX_LOG_FILE_BYTES = 5L * 1024L * 1024L
        private const val MAX_TOTAL_BYTES = 50L * 1024L * 1024L
        private const val MAX_OUTPUT_BYTES = 30L * 1024L * 1024L
        private const val MAX_AGE_MS = 7L * 24L * 60L * 60L * 1000L
        private const val MAX_FILES = 14

        private const val FLUSH_EVERY_N_LINES = 50
        private const val CAPTURE_RESTART_DELAY_MS = 2000L

        @Volatile
        private var instance: SystemLogManager? = null

        /**
         * The unlocked read covers the common case. The synchronized block makes sure only one
         * instance is built when threads race. The application context is stored, so the singleton
         * does not hold on to the caller's Activity or Service.
         */
        fun getInstance(context: Context): SystemLogManager {
            instance?.let { return it }
            return synchronized(this) {
                instance ?: SystemLogManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
