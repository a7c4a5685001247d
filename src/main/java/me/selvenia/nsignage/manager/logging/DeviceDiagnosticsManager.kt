/*
 * Captures platform bug reports and dumpsys output into files in the app's diagnostics directory
 * and returns each as a Result. Both public capture methods hand a request lambda to one shared
 * routine. That routine admits one capture at a time through an atomic flag, deletes files older
 * than 48 hours and checks platform support. It then waits up to 15 minutes for the returned
 * Future. The companion's helpers turn any failure into an error code and a message.
 */
package me.selvenia.nsignage.manager.logging

import android.content.Context
import android.util.Log

import com.obvetia.display.manager.Device

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class DeviceDiagnosticsManager private constructor(
    private val context: Context
) {
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Set by compareAndSet when a capture starts and cleared in its finally block, so a concurrent
     * call fails with BUSY instead of waiting.
     */
    private val capturing = AtomicBoolean(false)
    /**
     * Created when the instance is built, if it does not already exist.
     */
    private val diagnosticsDir = File(context.filesDir, "diagnostics").apply { mkdirs() }
    /**
     * SimpleDateFormat is not thread-safe, but it is only used while the capturing flag is held,
     * so calls do not overlap.
     */
    private val timestampFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)

    companion object {
        private const val TAG = "DeviceDiagnosticsManager"
        // 15 minutes, that is 900,000 ms.
        private const val CAPTURE_TIMEOUT_MS = 15 * 60 * 1000L
        // 48 hours, that is 172,800,000 ms.
        private const val MAX_AGE_MS = 48L * 60 * 60 * 1000L

        @Volatile
        private var INSTANCE: DeviceDiagnosticsManager? = null

        // Double-checked locking on the volatile field; only the application context is kept, so
        // the singleton holds no shorter-lived context.
        fun getInstance(context: Context): DeviceDiagnosticsManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: DeviceDiagnosticsManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }

        // Exact types are checked first, then the cause chain, so a wrapped platform error whose
        // cause says "proxy service is null" still maps to UNSUPPORTED.
        fun mapCaptureErrorCode(error: Throwable?): String = when {
            error is DiagnosticCaptureBusyException -> "BUSY"
            error is TimeoutException -> "TIMEOUT"
            error is DiagnosticCaptureUnsupportedException -> "UNSUPPORTED"
            error is UnsupportedOperationException -> "UNSUPPORTED"
            isPlatformDiagnosticApiUnavailable(error) -> "UNSUPPORTED"
            else -> "CAPTURE_FAILED"
        }

        // Fixed codes get fixed text; any other code uses the error's message if it is not blank,
        // else a generic text.
        fun captureResultMessage(error: Throwable?, errorCode: String, logType: String): String = when (errorCode) {
            "UNSUPPORTED" -> "OBVETIA platform diagnostic APIs are not available on this device ($logType)"
            "TIMEOUT" -> "Diagnostic capture timed out"
            "BUSY" -> "Another diagnostic capture is already in progress"
            else -> error?.message?.takeIf { it.isNotBlank() } ?: "Diagnostic capture failed"
        }

        // Walks the cause chain and matches lowercased messages, which catches the "Platform APIs
        // not available" failure that capture builds itself.
        fun isPlatformDiagnosticApiUnavailable(error: Throwable?): Boolean {
            var current = error
            while (current != null) {
                if (current is DiagnosticCaptureUnsupportedException || current is UnsupportedOperationException) {
                    return true
                }
                val message = current.message.orEmpty().lowercase(Locale.US)
                if (
                    message.contains("proxy service is null") ||
                    message.contains("platform apis not available") ||
                    message.contains("platform service")
                ) {
                    return true
                }
                current = current.cause
            }
            return false
        }
    }

    suspend fun captureBugReport(): Result<File> =
        capture("bugreport") { outputFile ->
            Device.requestBugReport(context, outputFile, executor)
        }

    suspend fun captureDumpsys(): Result<File> =
        capture("dumpsys") { outputFile ->
            Device.requestDumpsys(context, outputFile, executor)
        }

    private suspend fun capture(
        prefix: String,
        request: (File) -> Future<File>
    ): Result<File> = withContext(Dispatchers.IO) {
        // Only one capture may run at a time.
        if (!capturing.compareAndSet(false, true)) {
            // This returns before the try block, so the finally never clears a flag held by the
            // other capture.
            return@withContext Result.failure(DiagnosticCaptureBusyException())
        }

        try {
            // Old files are pruned on every attempt, even one that then fails as unsupported.
            enforceRetention()

            if (!Device.supportPlatformApis()) {
                return@withContext Result.failure(
                    DiagnosticCaptureUnsupportedException(
                        "Platform APIs not available"
                    )
                )
            }

            val outputFile = File(diagnosticsDir, "${prefix}_${timestamp()}.txt")
            // On timeout the cancellation interrupts the blocked get, and
            // TimeoutCancellationException is caught below. It must be caught before Exception
            // because it is a subtype of it.
            val result = withTimeout(CAPTURE_TIMEOUT_MS) {
                awaitFuture(request(outputFile))
            }

            // A missing or zero-length result counts as a failure and is removed.
            if (!result.exists() || result.length() == 0L) {
                result.delete()
                Result.failure(
                    IllegalStateException("Capture produced empty file")
                )
            } else {
                Log.d(TAG, "$prefix capture completed: ${result.name}, size=${result.length()}")
                Result.success(result)
            }
        } catch (_: TimeoutCancellationException) {
            Result.failure(TimeoutException("Capture timed out"))
        } catch (e: Exception) {
            Log.e(TAG, "$prefix capture failed", e)
            // Rewrapping lets mapCaptureErrorCode report UNSUPPORTED through the class check, not
            // only by scanning messages.
            val mapped = if (isPlatformDiagnosticApiUnavailable(e)) {
                DiagnosticCaptureUnsupportedException(
                    "OBVETIA platform diagnostic APIs are not available on this device ($prefix)",
                    e
                )
            } else {
                e
            }
            Result.failure(mapped)
        } finally {
            capturing.set(false)
        }
    }

    /**
     * runInterruptible turns coroutine cancellation into a thread interrupt, so the timeout can
     * break out of future.get().
     */
    private suspend fun awaitFuture(future: Future<File>): File = runInterruptible(Dispatchers.IO) {
        future.get()
    }

    @Synchronized
    private fun enforceRetention() {
        val now = System.currentTimeMillis()
        // listFiles returns null if the directory cannot be read, and then nothing is deleted.
        diagnosticsDir.listFiles()?.forEach { file ->
            if (file.isFile && now - file.lastModified() > MAX_AGE_MS) {
                file.delete()
            }
        }
    }

    private fun timestamp(): String = timestampFormat.format(Date())
}
