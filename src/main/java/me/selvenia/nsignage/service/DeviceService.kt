/*
 * Declares the Retrofit calls the app makes to the CMS for device checks, pairing, log uploads,
 * command and cache acknowledgements, snapshots and release jobs. Each method is a suspend POST
 * that sends its request object as the body to a path held in AppConfig. The path has to be a
 * compile-time constant to appear in the annotation.
 */
package me.selvenia.nsignage.service

import me.selvenia.nsignage.config.AppConfig
import me.selvenia.nsignage.model.data.AppReleaseJobAckRequest
import me.selvenia.nsignage.model.data.AppReleaseJobAckResponse
import me.selvenia.nsignage.model.data.DeviceCacheListCallbackRequest
import me.selvenia.nsignage.model.data.DeviceCacheListCallbackResponse
import me.selvenia.nsignage.model.data.DeviceCheckRequest
import me.selvenia.nsignage.model.data.DeviceCheckResponse
import me.selvenia.nsignage.model.data.DeviceCommandAckRequest
import me.selvenia.nsignage.model.data.DeviceCommandAckResponse
import me.selvenia.nsignage.model.data.DeviceCommandCallbackRequest
import me.selvenia.nsignage.model.data.DeviceCommandCallbackResponse
import me.selvenia.nsignage.model.data.DeviceLogUploadRequest
import me.selvenia.nsignage.model.data.DeviceLogUploadResponse
import me.selvenia.nsignage.model.data.DevicePairingRequest
import me.selvenia.nsignage.model.data.DevicePairingResponse
import me.selvenia.nsignage.model.data.DeviceSnapshotRequest
import me.selvenia.nsignage.model.data.DeviceSnapshotResponse
import me.selvenia.nsignage.model.data.PlaybackLogUploadRequest
import me.selvenia.nsignage.model.data.PlaybackLogUploadResponse
import me.selvenia.nsignage.model.data.ReleaseJobAckRequest
import me.selvenia.nsignage.model.data.ReleaseJobAckResponse
import me.selvenia.nsignage.model.data.ReleaseJobCallbackRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Device calls of the CMS REST API.
 */
interface DeviceService {
    /**
     * A suspend call typed with a body returns the parsed body on a 2xx reply and throws
     * Retrofit's HttpException otherwise, so callers catch failures rather than test a status.
     */
    @POST(AppConfig.DEVICE_CHECK_ENDPOINT)
    suspend fun checkDevice(@Body request: DeviceCheckRequest): DeviceCheckResponse

    @POST(AppConfig.DEVICE_PAIR_ENDPOINT)
    suspend fun requestDevicePairing(@Body request: DevicePairingRequest): DevicePairingResponse

    /**
     * Takes the same request and reply types as the first pairing request; DevicePairingManager's
     * poll sends it with the code already shown.
     */
    @POST(AppConfig.DEVICE_RESEND_REQUEST_ENDPOINT)
    suspend fun resendPairingRequest(@Body request: DevicePairingRequest): DevicePairingResponse

    @POST(AppConfig.DEVICE_LOG_UPLOAD_ENDPOINT)
    suspend fun uploadDeviceLogs(@Body request: DeviceLogUploadRequest): DeviceLogUploadResponse

    @POST(AppConfig.PLAYBACK_LOG_UPLOAD_ENDPOINT)
    suspend fun uploadPlaybackLogs(@Body request: PlaybackLogUploadRequest): PlaybackLogUploadResponse

    @POST(AppConfig.DEVICE_COMMAND_ACK_ENDPOINT)
    suspend fun sendDeviceCommandAck(@Body request: DeviceCommandAckRequest): DeviceCommandAckResponse

    @POST(AppConfig.DEVICE_COMMAND_CALLBACK_ENDPOINT)
    suspend fun sendDeviceCommandCallback(@Body request: DeviceCommandCallbackRequest): DeviceCommandCallbackResponse

    @POST(AppConfig.DEVICE_CACHE_LIST_CALLBACK_ENDPOINT)
    suspend fun sendDeviceCacheListCallback(@Body request: DeviceCacheListCallbackRequest): DeviceCacheListCallbackResponse

    @POST(AppConfig.DEVICE_SNAPSHOT_ENDPOINT)
    suspend fun sendDeviceSnapshot(@Body request: DeviceSnapshotRequest): DeviceSnapshotResponse

    @POST(AppConfig.PROGRAM_PREFETCH_ACK_ENDPOINT)
    suspend fun releaseJobAck(@Body request: ReleaseJobAckRequest): ReleaseJobAckResponse

    /**
     * The only call typed Response<Unit>: a non-2xx reply comes back as a value instead of an
     * exception, and the caller reads the status from it since no body is used.
     */
    @POST(AppConfig.PROGRAM_PREFETCH_CALLBACK_ENDPOINT)
    suspend fun releaseJobCallback(@Body request: ReleaseJobCallbackRequest): Response<Unit>

    @POST(AppConfig.APP_RELEASE_JOB_ACK_ENDPOINT)
    suspend fun appReleaseJobAck(@Body request: AppReleaseJobAckRequest): AppReleaseJobAckResponse
}
