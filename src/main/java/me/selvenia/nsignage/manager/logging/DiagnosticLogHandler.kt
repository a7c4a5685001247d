/*
 * Carries out a diagnostic-log command for this device. It drops commands meant for another serial
 * and acknowledges the command. It then runs the caller's capture, gzips the result, uploads it to
 * the command's upload URL and reports the outcome in a device command callback. handle drives
 * this flow. reportSuccess and reportFailure build the payload, and sendCallback adds the identity
 * fields and a timestamp before sending. Failed acks and callbacks are only logged. Capture,
 * compression and upload failures become FAILED or TIMEOUT callbacks.
 */
package me.selvenia.nsignage.manager.logging

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import me.selvenia.nsignage.manager.network.PresignedUploadManager
import me.selvenia.nsignage.model.data.DeviceCommandCallbackPayload
import me.selvenia.nsignage.model.data.DeviceCommandCallbackRequest
import me.selvenia.nsignage.model.data.DiagnosticLogCommandRequest
import me.selvenia.nsignage.model.repository.DeviceRepository

/**
 * The serial and device id are read through lambdas at each use, so each callback carries the
 * values current at send time.
 */
class DiagnosticLogHandler(
    private val deviceRepository: DeviceRepository,
    private val presignedUploadManager: PresignedUploadManager,
    private val getDeviceSerial: () -> String,
    private val getDeviceId: () -> Int?
) {
    companion object {
        private const val TAG = "DiagnosticLogHandler"
    }

    /**
     * capture must return a Result holding the raw log file. A failed Result is mapped to a
     * callback, but an exception thrown by capture leaves handle uncaught.
     */
    suspend fun handle(
        command: DiagnosticLogCommandRequest,
        actionType: String,
        capture: suspend () -> Result<File>
    ) {
        val localSerial = getDeviceSerial()
        val incomingSerial = command.serialNo
        // A null or blank serial counts as addressed to this device. For example, incoming "A1"
        // against local "B2" is ignored, while null proceeds.
        if (!incomingSerial.isNullOrBlank() && incomingSerial != localSerial) {
            Log.d(TAG, "Ignoring $actionType for serial=$incomingSerial")
            return
        }

        // The ack goes out before any capture and only for a non-blank command id. A failed ack is
        // logged and does not stop the capture.
        command.commandId?.takeIf { it.isNotBlank() }?.let { commandId ->
            deviceRepository.sendDeviceCommandAck(commandId)
                .onFailure { error ->
                    Log.e(TAG, "Command ack failed for $actionType command_id=$commandId", error)
                }
        }

        // Declared outside the try so the outer finally can delete the gzip artifact on every
        // later return.
        var artifactFile: File? = null
        return try {
            val startedAt = System.currentTimeMillis()
            val captureResult = capture()
            // Covers only the capture step. It is reported as latency for capture and compression
            // failures and for a missing upload URL.
            val durationMs = System.currentTimeMillis() - startedAt
            val capturedFile = captureResult.getOrElse { error ->
                reportFailure(command, actionType, error, durationMs)
                // Returns from handle itself. artifactFile is still null here, so the finally has
                // nothing to delete.
                return
            }

            // The raw capture is removed once compression has been attempted, even if it throws.
            val compressed = try {
                // The output sits beside the capture with its extension replaced. For example,
                // "logcat.log" becomes "logcat.txt.gz".
                GzipCompressor.gzip(
                    capturedFile,
                    File(capturedFile.parentFile, "${capturedFile.nameWithoutExtension}.txt.gz")
                )
            } finally {
                capturedFile.delete()
            }
            val artifact = compressed.getOrElse { error ->
                reportFailure(command, actionType, error, durationMs)
                return
            }
            // Set only once compression succeeded, so the outer finally deletes the gzip whether
            // the upload succeeds, fails or is skipped.
            artifactFile = artifact.file

            val uploadUrl = command.uploadUrl?.trim().orEmpty()
            // A null or whitespace-only URL is reported as UPLOAD_FAILED with the message "Missing
            // upload_url".
            if (uploadUrl.isEmpty()) {
                reportFailure(
                    command = command,
                    actionType = actionType,
                    error = IllegalStateException("Missing upload_url"),
                    durationMs = durationMs,
                    overrideCode = "UPLOAD_FAILED"
                )
                return
            }

            val uploadResult = presignedUploadManager.upload(uploadUrl, artifact.file)
            // Spans capture, compression and upload. It is used as latency for both the success
            // and the upload-failure callback.
            val totalDurationMs = System.currentTimeMillis() - startedAt
            uploadResult.fold(
                onSuccess = {
                    reportSuccess(
                        command = command,
                        actionType = actionType,
                        artifact = artifact,
                        captureDurationMs = durationMs,
                        totalDurationMs = totalDurationMs
                    )
                },
                onFailure = { error ->
                    reportFailure(
                        command = command,
                        actionType = actionType,
                        error = error,
                        durationMs = totalDurationMs,
                        overrideCode = "UPLOAD_FAILED"
                    )
                }
            )
        } finally {
            artifactFile?.delete()
        }
    }

    private suspend fun reportSuccess(
        command: DiagnosticLogCommandRequest,
        actionType: String,
        artifact: GzipArtifact,
        captureDurationMs: Long,
        totalDurationMs: Long
    ) {
        sendCallback(
            command = command,
            actionType = actionType,
            resultStatus = "SUCCESS",
            resultCode = null,
            resultMessage = null,
            payload = DeviceCommandCallbackPayload(
                action_type = actionType,
                latency_ms = totalDurationMs,
                capture_duration_ms = captureDurationMs,
                file_name = artifact.file.name,
                file_size_bytes = artifact.rawSizeBytes,
                compressed_size_bytes = artifact.compressedSizeBytes,
                compression = "gzip",
                mime_type = "application/gzip",
                download_state = "AVAILABLE"
            )
        )
    }

    private suspend fun reportFailure(
        command: DiagnosticLogCommandRequest,
        actionType: String,
        error: Throwable?,
        durationMs: Long,
        overrideCode: String? = null
    ) {
        // An override skips the error mapping. Only a code of exactly "TIMEOUT" yields TIMEOUT
        // status, and every other code yields FAILED.
        val resultCode = overrideCode ?: DeviceDiagnosticsManager.mapCaptureErrorCode(error)
        sendCallback(
            command = command,
            actionType = actionType,
            resultStatus = if (resultCode == "TIMEOUT") "TIMEOUT" else "FAILED",
            resultCode = resultCode,
            resultMessage = if (overrideCode == null) {
                DeviceDiagnosticsManager.captureResultMessage(error, resultCode, actionType)
            } else {
                // Overridden failures use the error's own message, falling back to "Upload failed"
                // when it has none.
                error?.message ?: "Upload failed"
            },
            payload = DeviceCommandCallbackPayload(
                action_type = actionType,
                latency_ms = durationMs
            )
        )
    }

    private suspend fun sendCallback(
        command: DiagnosticLogCommandRequest,
        actionType: String,
        resultStatus: String,
        resultCode: String?,
        resultMessage: String?,
        payload: DeviceCommandCallbackPayload
    ) {
        // Without a non-blank command id no callback is sent, so such commands get neither an ack
        // nor a result.
        val commandId = command.commandId?.takeIf { it.isNotBlank() } ?: run {
            Log.w(TAG, "Skip callback for $actionType: command_id missing")
            return
        }
        val request = DeviceCommandCallbackRequest(
            callback_uuid = UUID.randomUUID().toString(),
            command_id = commandId,
            serial_no = getDeviceSerial().takeIf { it.isNotBlank() },
            device_id = getDeviceId(),
            correlation_id = command.correlationId,
            result_status = resultStatus,
            result_code = resultCode,
            result_message = resultMessage,
            occurred_at_device = formatIsoTimestamp(System.currentTimeMillis()),
            payload = payload
        )
        deviceRepository.sendDeviceCommandCallback(request)
            .onFailure { error ->
                Log.e(TAG, "Callback failed for $actionType command_id=$commandId", error)
            }
    }

    /**
     * The XXX pattern writes the zone offset, such as +09:00, or Z for UTC. A new formatter per
     * call means none is shared between callers.
     */
    private fun formatIsoTimestamp(timestampMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date(timestampMs))
}
