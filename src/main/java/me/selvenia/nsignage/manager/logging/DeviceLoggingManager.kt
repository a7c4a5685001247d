package me.selvenia.nsignage.manager.logging

import android.content.Context
import android.provider.Settings
import android.util.Log

import com.obvetia.display.manager.Device

import java.util.Date
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import me.selvenia.nsignage.database.AppDatabase
import me.selvenia.nsignage.database.DeviceLogDao
import me.selvenia.nsignage.model.data.DeviceLogEvent
import me.selvenia.nsignage.model.data.room.DeviceRawLog
import me.selvenia.nsignage.model.repository.DeviceRepository
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** ISO 8601 formatter with Singapore timezone */
private fun Date.toIsoString(): String {
    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault())
    formatter.timeZone = TimeZone.getTimeZone("Asia/Singapore")
    return formatter.format(this)
}

/**
 * 디바이스 로깅 관리자
 * 
 * 기능:
 * - 디바이스 이벤트를 로컬 데이터베이스에 저장
 * - 5분마다 쌓인 로그를 배치로 전송 (한번에 최대 100개)
 * - 전송 성공 시에만 로컬 로그 삭제
 * - 전송 실패 시 배치당 최대 3번 시도, 남은 로그는 다음 주기에 다시 전송
 * 
 * 싱글톤 패턴으로 구현
 */
class DeviceLoggingManager private constructor(private val context: Context) {
    
    companion object {
        private const val TAG = "DeviceLoggingManager"
        private const val UPLOAD_INTERVAL = 5 * 60 * 1000L // 5분 (밀리초)
        private const val BATCH_SIZE = 100 // 한번에 전송할 최대 로그 개수
        private const val MAX_RETRY_ATTEMPTS = 3 // 최대 재시도 횟수
        
        @Volatile
        private var INSTANCE: DeviceLoggingManager? = null
        
        /**
         * 싱글톤 인스턴스 반환
         */
        fun getInstance(context: Context): DeviceLoggingManager {
            return INSTANCE ?: synchronized(this) {
                // Only the application context is kept, so the singleton never holds an Activity
                // alive; the second null check inside the lock stops two threads from each
                // building an instance.
                INSTANCE ?: DeviceLoggingManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
    
    private val database = AppDatabase.getDatabase(context)
    private val dao = database.deviceLogDao()
    /**
     * The SupervisorJob keeps one failed child from cancelling the scope, and the IO dispatcher
     * keeps database and network calls off the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var uploadJob: Job? = null

    init {
        // 주기적 업로드 시작
        startPeriodicUpload()
    }
    
    /**
     * 디바이스 이벤트를 로컬 데이터베이스에 로깅
     * 
     * @param serialNumber 디바이스 시리얼 번호
     * @param eventType 이벤트 유형
     * @param eventCategory 이벤트 카테고리
     * @param eventDescription 이벤트 설명
     * @param severityLevel 심각도 (기본값 INFO)
     */
    suspend fun logEvent(
        serialNumber: String,
        eventType: String,
        eventCategory: String,
        eventDescription: String,
        severityLevel: String = "INFO"
    ) {
        try {
            val deviceRawLog = DeviceRawLog(
                serial_no = serialNumber,
                event_id = UUID.randomUUID().toString(),
                event_timestamp = System.currentTimeMillis(),
                event_type = eventType,
                event_category = eventCategory,
                event_description = eventDescription,
                severity_level = severityLevel,
                created_at = System.currentTimeMillis()
            )
            
            dao.insertLog(deviceRawLog)
            Log.d(TAG, "Logged event: $eventType - $eventDescription")
        } catch (e: Exception) {
            // Failures are only logged, so callers never learn that an event was not stored.
            Log.e(TAG, "Failed to log event", e)
        }
    }
    
    /**
     * 주기적 업로드 타이머 시작
     */
    private fun startPeriodicUpload() {
        uploadJob = scope.launch {
            while (isActive) {
                // The delay runs before the upload, so the first upload happens five minutes after
                // creation, not at start.
                delay(UPLOAD_INTERVAL) // 5분 대기
                uploadPendingLogs()
            }
        }
    }
    
    /**
     * 대기 중인 로그를 서버로 전송 (배치 단위)
     */
    private suspend fun uploadPendingLogs() {
        try {
            // The count is read once, so logs added while this run is going wait for the next
            // cycle.
            val totalLogs = dao.getLogCount()
            if (totalLogs == 0) {
                return
            }

            Log.d(TAG, "Starting batch upload of $totalLogs device logs")

            val deviceId = getDeviceId(context)
            var successfulBatches = 0
            var failedBatches = 0
            
            // 배치 크기 단위로 처리
            var offset = 0
            while (offset < totalLogs) {
                val batchLogs = dao.getLogsBatch(BATCH_SIZE, offset)
                
                // Stops early if fewer rows come back than the count suggested.
                if (batchLogs.isEmpty()) {
                    break
                }
                
                // The batch number is offset / BATCH_SIZE + 1; for example, offset 200 gives batch
                // 3.
                Log.d(TAG, "Processing batch ${(offset / BATCH_SIZE) + 1}: ${batchLogs.size} logs")
                
                // DeviceRawLog를 DeviceLogEvent로 변환
                val deviceLogEvents = batchLogs.map { log ->
                    DeviceLogEvent(
                        event_id = log.event_id,
                        event_type = log.event_type,
                        event_category = log.event_category,
                        event_timestamp = Date(log.event_timestamp).toIsoString(),
                        event_description = log.event_description,
                        severity_level = log.severity_level
                    )
                }
                
                // 배치 전송 시도
                val repository = DeviceRepository()
                // A failed batch is not deleted and stays in the database for the next cycle.
                val result = uploadBatchWithRetry(repository, deviceId, deviceLogEvents, batchLogs)
                
                if (result.isSuccess) {
                    successfulBatches++
                    Log.d(TAG, "Successfully uploaded batch ${(offset / BATCH_SIZE) + 1}")
                } else {
                    failedBatches++
                    Log.e(TAG, "Failed to upload batch ${(offset / BATCH_SIZE) + 1}: ${result.exceptionOrNull()?.message}")
                }
                
                offset += BATCH_SIZE
                
                // 배치 간 약간의 지연
                delay(1000)
            }
            
            Log.d(TAG, "Batch upload completed: $successfulBatches successful, $failedBatches failed")
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to upload logs in batches", e)
        }
    }

    /**
     * 재시도 로직을 포함한 배치 업로드
     */
    private suspend fun uploadBatchWithRetry(
        repository: DeviceRepository,
        deviceId: String,
        deviceLogEvents: List<DeviceLogEvent>,
        batchLogs: List<DeviceRawLog>
    ): Result<Unit> {
        var lastException: Exception? = null
        
        // The attempts run one after another with no delay between them.
        for (attempt in 0 until MAX_RETRY_ATTEMPTS) {
            try {
                val result = repository.uploadDeviceLogs(deviceId, deviceLogEvents)
                
                if (result.isSuccess) {
                    // 성공 시 해당 배치 로그 삭제
                    val logIds = batchLogs.map { it.device_raw_log_id }
                    // Rows are deleted by their database ids only after the server reports
                    // success.
                    dao.deleteLogsByIds(logIds)
                    return result
                } else {
                    // A failure that is a Throwable but not an Exception becomes null here, and
                    // the generic message below is used.
                    lastException = result.exceptionOrNull() as? Exception
                }
            } catch (e: Exception) {
                // Thrown errors, including one from the delete, count as a failed attempt, and the
                // same batch is sent again.
                lastException = e
            }
            
            // 마지막 시도가 아니면 재시도
            if (attempt < MAX_RETRY_ATTEMPTS - 1) {
                Log.w(TAG, "Retry attempt ${attempt + 1} for batch upload")
            }
        }
        
        return Result.failure(lastException ?: Exception("Max retry attempts exceeded"))
    }
    
    /**
     * 디바이스 ID(시리얼 번호) 조회
     */
    private fun getDeviceId(context: Context): String {
        return try {
            val serialNumber = Device.getSerialNumber(context)
            // A blank or null serial falls back to the Android ID.
            if (serialNumber.isNullOrBlank()) {
                // 시리얼 번호를 가져올 수 없는 경우 Android ID 사용
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            } else {
                serialNumber.trim()
            }
        } catch (e: Exception) {
            // 시리얼 번호를 가져올 수 없는 경우 Android ID 사용
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        }
    }
    
    /**
     * 로깅 매니저 종료
     */
    fun cleanup() {
        uploadJob?.cancel()
        // Cancelling the scope also stops any coroutine still running in it, including an upload
        // already in progress.
        scope.cancel()
    }
}
