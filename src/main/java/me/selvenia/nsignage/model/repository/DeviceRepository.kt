/*
 * Sends device status checks, pairing requests, log uploads, command and cache-list callbacks,
 * snapshots and release-job acknowledgements through one Retrofit service, and turns each outcome
 * into a Kotlin Result so callers branch on success or failure instead of catching exceptions.
 * Status checks, pairing, log upload and command ack make a single attempt. The callback, snapshot
 * and ack methods wrap the call in a retry loop with doubling delays. In that loop, a reply the
 * server actually parsed or a 4xx HTTP error ends the loop at once. The only shared state is the
 * service instance, so the methods need no particular call order.
 */
package me.selvenia.nsignage.model.repository

import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.delay
import me.selvenia.nsignage.model.data.AppReleaseJobAckRequest
import me.selvenia.nsignage.model.data.DeviceCacheListCallbackRequest
import me.selvenia.nsignage.model.data.DeviceCheckFailedException
import me.selvenia.nsignage.model.data.DeviceCheckRequest
import me.selvenia.nsignage.model.data.DeviceCheckResponse
import me.selvenia.nsignage.model.data.DeviceCommandAckRequest
import me.selvenia.nsignage.model.data.DeviceCommandCallbackRequest
import me.selvenia.nsignage.model.data.DeviceData
import me.selvenia.nsignage.model.data.DeviceInfoRequest
import me.selvenia.nsignage.model.data.DeviceLogEvent
import me.selvenia.nsignage.model.data.DeviceLogUploadRequest
import me.selvenia.nsignage.model.data.DevicePairingRequest
import me.selvenia.nsignage.model.data.DeviceSnapshotRequest
import me.selvenia.nsignage.model.data.ReleaseJobAckRequest
import me.selvenia.nsignage.model.data.ReleaseJobCallbackRequest
import me.selvenia.nsignage.service.RetrofitClient
import retrofit2.HttpException

/**
 * 디바이스 관련 데이터를 처리하는 Repository
 */
class DeviceRepository {
    
    /**
     * Obtained once when the repository is constructed and reused by every method; the class holds
     * no other state.
     */
    private val deviceService = RetrofitClient.getDeviceService()
    
    companion object {
        // Separate tags let release-job and app-release-job traffic be filtered apart in the log
        // output.
        private const val RELEASE_LOG_TAG = "ReleaseJob"
        private const val APP_RELEASE_LOG_TAG = "AppReleaseJob"
    }
    
    /**
     * 디바이스 상태 확인
     */
    suspend fun checkDeviceStatus(serialNumber: String): Result<DeviceData> {
        // A SUCCESS body with non-null data succeeds, FAILED becomes a DeviceCheckFailedException,
        // any other status is a plain failure, and thrown errors are mapped in the catch blocks
        // below.
        return try {
            val request = DeviceCheckRequest(serialNumber)
            
            Log.d("DeviceRepository", "Checking device status with serial_no: $serialNumber")
            val response = deviceService.checkDevice(request)
            
            // HTTP 200 응답이지만 status가 FAILED인 경우도 처리
            when (response.status) {
                "SUCCESS" -> {
                    // A SUCCESS status without data is still reported as a failure, so callers can
                    // rely on a non-null DeviceData in the success case.
                    if (response.data != null) {
                        Result.success(response.data)
                    } else {
                        Result.failure(Exception("Device data is null"))
                    }
                }
                "FAILED" -> deviceCheckFailure(response)
                else -> Result.failure(Exception("Unknown status: ${response.status}"))
            }
        } catch (e: HttpException) {
            // HTTP 에러 응답 처리
            // The body can be read only once; the parse failure log below reuses it.
            var errorBody: String? = null
            try {
                errorBody = e.response()?.errorBody()?.string()
                android.util.Log.e("DeviceRepository", "HTTP ${e.code()} error: $errorBody")
                
                if (errorBody != null) {
                    // The error body is read with the same DeviceCheckResponse shape as a normal
                    // reply, so an HTTP 404 carrying status FAILED produces the same
                    // DeviceCheckFailedException as an HTTP 200 FAILED reply; the FAIL spelling is
                    // accepted only on this error path.
                    val errorResponse = Gson().fromJson(errorBody, DeviceCheckResponse::class.java)
                    when (errorResponse.status) {
                        "FAILED", "FAIL" -> deviceCheckFailure(errorResponse)
                        else -> Result.failure(Exception("HTTP ${e.code()}: ${errorResponse.message ?: "Unknown error"}"))
                    }
                } else {
                    // With no error body, only the HTTP code and the exception's status message
                    // are available for the failure text.
                    Result.failure(Exception("HTTP ${e.code()}: ${e.message()}"))
                }
            } catch (parseException: Exception) {
                // Covers malformed JSON and any failure while reading the body, keeping the HTTP
                // code in the returned message.
                android.util.Log.e("DeviceRepository", "Failed to parse error response. Raw body: $errorBody", parseException)
                Result.failure(Exception("HTTP ${e.code()}: Failed to parse error response: ${parseException.message}"))
            }
        } catch (e: Exception) {
            // Network and other non-HTTP errors are passed through unchanged as the failure cause.
            Result.failure(e)
        }
    }

    /**
     * Returning Result<Nothing> lets the same helper serve the Result<DeviceData> branches,
     * because Result is covariant in its value type.
     */
    private fun deviceCheckFailure(response: DeviceCheckResponse): Result<Nothing> {
        return Result.failure(
            DeviceCheckFailedException(
                message = response.message,
                error_code = response.error_code
            )
        )
    }
    
    /**
     * 디바이스 페어링 요청
     */
    suspend fun requestDevicePairing(
        pairingCode: String,
        deviceInfo: DeviceInfoRequest
    ): Result<Unit> {
        // One attempt only; any status other than SUCCESS fails, using the server's message when
        // present and the fixed text otherwise.
        return try {
            val request = DevicePairingRequest(
                pair_code = pairingCode,
                device_info = deviceInfo
            )
            
            val response = deviceService.requestDevicePairing(request)
            
            if (response.status == "SUCCESS") {
                Result.success(Unit)
            } else {
                Result.failure(Exception(response.message ?: "Pairing request failed"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 페어링 재요청
     */
    suspend fun resendPairingRequest(
        pairCode: String,
        deviceInfo: DeviceInfoRequest
    ): Result<Unit> {
        // Builds the same request shape as requestDevicePairing but posts it to the resend
        // endpoint; success and failure follow the same rules.
        return try {
            val request = DevicePairingRequest(
                pair_code = pairCode,
                device_info = deviceInfo
            )
            val response = deviceService.resendPairingRequest(request)
            if (response.status == "SUCCESS") {
                Result.success(Unit)
            } else {
                Result.failure(Exception(response.message ?: "Resend pairing failed"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Device log batch upload.
     */
    suspend fun uploadDeviceLogs(
        serialNumber: String,
        events: List<DeviceLogEvent>
    ): Result<Unit> {
        return try {
            // The event list is sent as given, so an empty list still produces a request; nothing
            // here retries a failed upload.
            val request = DeviceLogUploadRequest(
                serial_no = serialNumber,
                events = events
            )
            val response = deviceService.uploadDeviceLogs(request)
            if (response.status == "SUCCESS") {
                Result.success(Unit)
            } else {
                Result.failure(Exception(response.message ?: "Log upload failed"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Only thrown errors are retried: any parsed reply returns at once, succeeding only on status
     * SUCCESS, and a 4xx HttpException also returns immediately. Other HTTP and network errors
     * wait and try again until maxRetryAttempts calls have been made.
     */
    suspend fun sendDeviceCommandCallback(
        request: DeviceCommandCallbackRequest,
        maxRetryAttempts: Int = 6
    ): Result<Unit> {
        var delayMs = 1_000L
        var lastError: Exception? = null

        // repeat is inline, so each return inside the lambda exits sendDeviceCommandCallback
        // itself, not just the current iteration.
        repeat(maxRetryAttempts) { attempt ->
            try {
                val response = deviceService.sendDeviceCommandCallback(request)
                if (response.status == "SUCCESS") {
                    return Result.success(Unit)
                }
                // A reply with a non-SUCCESS status is final and is not retried.
                return Result.failure(Exception(response.message ?: "Command callback failed"))
            } catch (e: HttpException) {
                lastError = e
                // Client errors end the loop immediately; 5xx codes fall through to the delay and
                // another attempt.
                if (e.code() in 400..499) {
                    return Result.failure(e)
                }
            } catch (e: Exception) {
                lastError = e
            }

            // No wait follows the last attempt. With the default 6 attempts the waits are 1, 2, 4,
            // 8 and 16 seconds, 31 seconds in total; the 32-second cap only applies from a seventh
            // attempt on.
            if (attempt + 1 < maxRetryAttempts) {
                delay(delayMs)
                delayMs = (delayMs * 2).coerceAtMost(32_000L)
            }
        }

        // If maxRetryAttempts is zero or negative, repeat runs no iterations, lastError stays null
        // and the fallback exception is returned without any request being sent.
        return Result.failure(lastError ?: Exception("Command callback failed after retries"))
    }

    /**
     * Same retry and backoff rules as sendDeviceCommandCallback, applied to the cache-list
     * endpoint.
     */
    suspend fun sendDeviceCacheListCallback(
        request: DeviceCacheListCallbackRequest,
        maxRetryAttempts: Int = 6
    ): Result<Unit> {
        var delayMs = 1_000L
        var lastError: Exception? = null

        repeat(maxRetryAttempts) { attempt ->
            try {
                val response = deviceService.sendDeviceCacheListCallback(request)
                if (response.status == "SUCCESS") {
                    return Result.success(Unit)
                }
                return Result.failure(Exception(response.message ?: "Cache list callback failed"))
            } catch (e: HttpException) {
                lastError = e
                if (e.code() in 400..499) {
                    return Result.failure(e)
                }
            } catch (e: Exception) {
                lastError = e
            }

            if (attempt + 1 < maxRetryAttempts) {
                delay(delayMs)
                delayMs = (delayMs * 2).coerceAtMost(32_000L)
            }
        }

        return Result.failure(lastError ?: Exception("Cache list callback failed after retries"))
    }

    /**
     * Single attempt; an IGNORED status counts as success, the same as SUCCESS, and all other
     * statuses fail.
     */
    suspend fun sendDeviceCommandAck(commandId: String): Result<Unit> {
        return try {
            val response = deviceService.sendDeviceCommandAck(
                DeviceCommandAckRequest(command_id = commandId)
            )
            if (response.status == "SUCCESS" || response.status == "IGNORED") {
                Result.success(Unit)
            } else {
                Result.failure(Exception(response.message ?: "Command ack failed"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Same retry and backoff rules as sendDeviceCommandCallback, applied to the snapshot endpoint.
     */
    suspend fun sendDeviceSnapshot(
        request: DeviceSnapshotRequest,
        maxRetryAttempts: Int = 6
    ): Result<Unit> {
        var delayMs = 1_000L
        var lastError: Exception? = null

        repeat(maxRetryAttempts) { attempt ->
            try {
                val response = deviceService.sendDeviceSnapshot(request)
                if (response.status == "SUCCESS") {
                    return Result.success(Unit)
                }
                return Result.failure(Exception(response.message ?: "Device snapshot failed"))
            } catch (e: HttpException) {
                lastError = e
                if (e.code() in 400..499) {
                    return Result.failure(e)
                }
            } catch (e: Exception) {
                lastError = e
            }

            if (attempt + 1 < maxRetryAttempts) {
                delay(delayMs)
                delayMs = (delayMs * 2).coerceAtMost(32_000L)
            }
        }

        return Result.failure(lastError ?: Exception("Device snapshot failed after retries"))
    }

    /**
     * 릴리스 작업 적용 확인 (ACK).
     */
    suspend fun releaseJobAck(
        request: ReleaseJobAckRequest,
        maxRetryAttempts: Int = 6
    ): Result<Unit> {
        // Logged once per call, before the loop; each retry is logged separately in the catch
        // blocks with its attempt number.
        Log.d(RELEASE_LOG_TAG, "POST /release/job/ack job_id=${request.job_id}")
        var delayMs = 1_000L
        var lastError: Exception? = null

        repeat(maxRetryAttempts) { attempt ->
            try {
                val response = deviceService.releaseJobAck(request)
                val statusRaw = response.status
                // The ack counts as accepted if ok is true or the status is ACKED or IGNORED in
                // any letter case. A null status makes both comparisons false, so it then depends
                // on ok alone.
                val accepted = response.ok == true ||
                    statusRaw.equals("ACKED", ignoreCase = true) ||
                    statusRaw.equals("IGNORED", ignoreCase = true)
                if (accepted) {
                    Log.d(
                        RELEASE_LOG_TAG,
                        "ack ok job_id=${request.job_id} ok=${response.ok} status=$statusRaw"
                    )
                    return Result.success(Unit)
                }
                Log.w(
                    RELEASE_LOG_TAG,
                    "ack rejected job_id=${request.job_id} ok=${response.ok} " +
                        "status=$statusRaw error=${response.error}"
                )
                // The failure text prefers the server's error field, then the raw status, then a
                // fixed message; this path is not retried.
                return Result.failure(
                    Exception(response.error ?: response.status ?: "ack failed")
                )
            } catch (e: HttpException) {
                lastError = e
                Log.w(
                    RELEASE_LOG_TAG,
                    "ack HTTP ${e.code()} job_id=${request.job_id} attempt=${attempt + 1}",
                    e
                )
                // A 4xx is logged and then returned at once without further attempts.
                if (e.code() in 400..499) return Result.failure(e)
            } catch (e: Exception) {
                lastError = e
                Log.w(
                    RELEASE_LOG_TAG,
                    "ack error job_id=${request.job_id} attempt=${attempt + 1}",
                    e
                )
            }

            if (attempt + 1 < maxRetryAttempts) {
                delay(delayMs)
                delayMs = (delayMs * 2).coerceAtMost(32_000L)
            }
        }

        // Reached only when every attempt threw a non-4xx error, or when no attempt was made at
        // all.
        Log.e(
            RELEASE_LOG_TAG,
            "ack failed after $maxRetryAttempts attempts job_id=${request.job_id}",
            lastError
        )
        return Result.failure(lastError ?: Exception("release job ack failed"))
    }

    /**
     * 앱 릴리스 작업 적용 확인(ACK).
     */
    suspend fun appReleaseJobAck(
        request: AppReleaseJobAckRequest,
        maxRetryAttempts: Int = 6
    ): Result<Unit> {
        // Same acceptance, retry and backoff rules as releaseJobAck, with request outcome fields
        // added to the opening log line.
        Log.d(
            APP_RELEASE_LOG_TAG,
            "POST /release/app/job/ack job_id=${request.job_id} " +
                "success=${request.success} error_code=${request.error_code}"
        )
        var delayMs = 1_000L
        var lastError: Exception? = null

        repeat(maxRetryAttempts) { attempt ->
            try {
                val response = deviceService.appReleaseJobAck(request)
                val statusRaw = response.status
                // Accepted on ok true or an ACKED or IGNORED status, case-insensitive, exactly as
                // in releaseJobAck.
                val accepted = response.ok == true ||
                    statusRaw.equals("ACKED", ignoreCase = true) ||
                    statusRaw.equals("IGNORED", ignoreCase = true)
                if (accepted) {
                    Log.d(
                        APP_RELEASE_LOG_TAG,
                        "ack ok job_id=${request.job_id} ok=${response.ok} status=$statusRaw"
                    )
                    return Result.success(Unit)
                }
                Log.w(
                    APP_RELEASE_LOG_TAG,
                    "ack rejected job_id=${request.job_id} ok=${response.ok} " +
                        "status=$statusRaw error=${response.error}"
                )
                return Result.failure(
                    Exception(response.error ?: response.status ?: "ack failed")
                )
            } catch (e: HttpException) {
                lastError = e
                Log.w(
                    APP_RELEASE_LOG_TAG,
                    "ack HTTP ${e.code()} job_id=${request.job_id} attempt=${attempt + 1}",
                    e
                )
                // Client errors end the loop immediately; other HTTP codes are retried after the
                // backoff delay.
                if (e.code() in 400..499) return Result.failure(e)
            } catch (e: Exception) {
                lastError = e
                Log.w(
                    APP_RELEASE_LOG_TAG,
                    "ack error job_id=${request.job_id} attempt=${attempt + 1}",
                    e
                )
            }

            if (attempt + 1 < maxRetryAttempts) {
                delay(delayMs)
                delayMs = (delayMs * 2).coerceAtMost(32_000L)
            }
        }

        Log.e(
            APP_RELEASE_LOG_TAG,
            "ack failed after $maxRetryAttempts attempts job_id=${request.job_id}",
            lastError
        )
        // Fails with the last caught error, or the fixed message when maxRetryAttempts allowed no
        // attempts.
        return Result.failure(lastError ?: Exception("app release job ack failed"))
    }

    /**
     * 릴리스 작업 결과 콜백.
     */
    suspend fun releaseJobCallback(
        request: ReleaseJobCallbackRequest,
        maxRetryAttempts: Int = 6
    ): Result<Unit> {
        // Logs the job id and outcome fields once per call; per-attempt failures are logged inside
        // the loop.
        Log.d(
            RELEASE_LOG_TAG,
            "POST /release/job/callback job_id=${request.job_id} " +
                "success=${request.success} error_code=${request.error_code}"
        )
        var delayMs = 1_000L
        var lastError: Exception? = null

        repeat(maxRetryAttempts) { attempt ->
            try {
                // Success is judged by the HTTP code alone; unlike the ack methods, the reply body
                // is never inspected.
                val response = deviceService.releaseJobCallback(request)
                // A non-2xx reply arrives here as a response rather than an exception; a 4xx
                // returns at once, any other code is retried like a thrown error.
                if (response.isSuccessful) {
                    Log.d(
                        RELEASE_LOG_TAG,
                        "callback ok job_id=${request.job_id} http=${response.code()}"
                    )
                    return Result.success(Unit)
                }
                Log.w(
                    RELEASE_LOG_TAG,
                    "callback http ${response.code()} job_id=${request.job_id}"
                )
                val error = Exception("HTTP ${response.code()}")
                if (response.code() in 400..499) return Result.failure(error)
                // The synthetic exception is stored so that, if every attempt fails with a non-4xx
                // code, the final failure still carries the last HTTP code.
                lastError = error
            } catch (e: HttpException) {
                lastError = e
                Log.w(
                    RELEASE_LOG_TAG,
                    "callback HTTP ${e.code()} job_id=${request.job_id} attempt=${attempt + 1}",
                    e
                )
                // Covers the case where the call throws instead of returning a response; a 4xx
                // ends the loop there as well.
                if (e.code() in 400..499) return Result.failure(e)
            } catch (e: Exception) {
                lastError = e
                Log.w(
                    RELEASE_LOG_TAG,
                    "callback error job_id=${request.job_id} attempt=${attempt + 1}",
                    e
                )
            }

            // Same doubling delay as the other retry loops, capped at 32 seconds and skipped after
            // the last attempt.
            if (attempt + 1 < maxRetryAttempts) {
                delay(delayMs)
                delayMs = (delayMs * 2).coerceAtMost(32_000L)
            }
        }

        Log.e(
            RELEASE_LOG_TAG,
            "callback failed after $maxRetryAttempts attempts job_id=${request.job_id}",
            lastError
        )
        // Returns the last stored error, which may be the synthetic HTTP code exception, or the
        // fixed message when no attempt ran.
        return Result.failure(lastError ?: Exception("release job callback failed"))
    }

}
