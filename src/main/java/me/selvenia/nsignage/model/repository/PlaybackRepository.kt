package me.selvenia.nsignage.model.repository

import me.selvenia.nsignage.model.data.PlaybackLogEvent
import me.selvenia.nsignage.model.data.PlaybackLogUploadRequest
import me.selvenia.nsignage.model.data.PlaybackLogUploadResponse
import me.selvenia.nsignage.service.DeviceService
import me.selvenia.nsignage.service.RetrofitClient

/**
 * 콘텐츠 재생 로그 업로드 전담 레포지토리 (Device 전용).
 *
 * 서버 응답 status가 "SUCCESS"가 아니거나 요청 중 예외가 발생하면 실패 [Result]를 반환합니다.
 */
class PlaybackRepository {
    private val playbackService: DeviceService = RetrofitClient.deviceService

    suspend fun uploadPlaybackLogs(serialNumber: String, logs: List<PlaybackLogEvent>): Result<Unit> {
        return try {
            val response: PlaybackLogUploadResponse = playbackService.uploadPlaybackLogs(
                PlaybackLogUploadRequest(serial_no = serialNumber, logs = logs)
            )
            // Only the exact status "SUCCESS" counts as success. Any other status becomes a
            // failure carrying the server message, or a fixed text when the message is null.
            if (response.status == "SUCCESS") Result.success(Unit)
            else Result.failure(Exception(response.message ?: "Playback log upload failed"))
        } catch (e: Exception) {
            // Errors come back as a failed Result instead of propagating, so callers only need to
            // inspect the Result.
            Result.failure(e)
        }
    }
}
