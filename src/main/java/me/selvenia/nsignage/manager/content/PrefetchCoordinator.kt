package me.selvenia.nsignage.manager.content

import android.util.Log

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import me.selvenia.nsignage.model.data.PrefetchSocketData
import me.selvenia.nsignage.model.data.ReleaseJobAckRequest
import me.selvenia.nsignage.model.data.ReleaseJobCallbackRequest
import me.selvenia.nsignage.model.repository.DeviceRepository

/**
 * prefetch-content 처리: ACK 1회 → 다운로드(5회) → 결과 분기 → 콜백 1회.
 * - 동일 job_id 재수신 시 재다운로드 없이 ACK만 전송
 * - job당 콜백은 정확히 1회
 * - ACK 실패 시 pending에 ack 적재, 콜백 실패 시 pending에 callback 적재
 */
class PrefetchCoordinator(
    private val deviceRepository: DeviceRepository,
    private val contentFlowManager: ContentFlowManager,
    private val terminalStore: PrefetchJobTerminalStore,
    private val pendingQueue: ReleaseJobPendingQueue,
) {

    companion object {
        private const val TAG = "PrefetchCoordinator"
        private const val PREFETCH_DOWNLOAD_ATTEMPTS = 5
    }

    // Socket connect and CMS-ready can both flush at once; one at a time, so no entry is sent twice.
    private val flushMutex = Mutex()

    // job_ids whose run has started in this process; a copy sent while one still runs is only acked too.
    private val startedJobs = java.util.Collections.synchronizedSet(HashSet<String>())

    /**
     * 동일 job_id가 이미 처리된 경우 ack만 재시도 후 종료(재다운로드/재콜백 없음).
     */
    suspend fun handlePrefetch(data: PrefetchSocketData) {
        Log.d(TAG, "prefetch start job_id=${data.jobId} release_id=${data.releaseId}")

        // 동일 job 재수신: 다운로드/콜백 금지, ACK만 재시도
        if (terminalStore.contains(data.jobId) || !startedJobs.add(data.jobId)) {
            // A job_id in the store already had its callback delivered or queued, and a started one
            // will send it, so only the ACK is repeated.
            Log.d(TAG, "prefetch duplicate terminal job_id=${data.jobId} ack only")
            val ackResult = deviceRepository.releaseJobAck(ReleaseJobAckRequest(data.jobId))
            if (ackResult.isFailure) {
                pendingQueue.enqueueAck(data.jobId)
            }
            return
        }

        // 1) ACK 1회 (성공/실패 무관하게 로컬 처리 진행; 실패 시 pending 적재)
        val ackResult = deviceRepository.releaseJobAck(ReleaseJobAckRequest(job_id = data.jobId))
        // A failed ACK does not stop the download; it is queued for a later flush.
        if (ackResult.isFailure) {
            Log.w(TAG, "prefetch ack failed job_id=${data.jobId} enqueue pending ack")
            pendingQueue.enqueueAck(data.jobId)
        }

        // 2) 다운로드: 최대 5회
        val start = System.currentTimeMillis()
        // This value is always replaced, because the loop runs at least once.
        var lastResult = PrefetchDownloadResult.NETWORK
        for (index in 0 until PREFETCH_DOWNLOAD_ATTEMPTS) {
            Log.d(TAG, "prefetch download attempt ${index + 1}/$PREFETCH_DOWNLOAD_ATTEMPTS job_id=${data.jobId}")
            lastResult = contentFlowManager.prefetchProgramsDownloadAndValidate()
            // Only DOWNLOAD_FAILED and NETWORK are retried; an empty program list is final.
            if (lastResult == PrefetchDownloadResult.SUCCESS || lastResult == PrefetchDownloadResult.EMPTY_PROGRAMS) {
                break
            }
            // There is no wait after the last attempt. The waits are 1s, 2s, 4s and 8s (15s in
            // total), so the 16s cap is never reached with five attempts.
            if (index < PREFETCH_DOWNLOAD_ATTEMPTS - 1) {
                val delayMs = (1000L * (1 shl index)).coerceAtMost(16000L)
                delay(delayMs)
            }
        }
        Log.d(TAG, "prefetch download finished job_id=${data.jobId} result=$lastResult duration_ms=${System.currentTimeMillis() - start}")

        // 3) 1회 콜백 (성공: success=true / 실패: success=false + failure_code)
        val durationMs = System.currentTimeMillis() - start
        // durationMs counts all attempts and backoff waits, but not the initial ACK.
        val callbackBody: ReleaseJobCallbackRequest = when (lastResult) {
            PrefetchDownloadResult.SUCCESS -> ReleaseJobCallbackRequest(
                job_id = data.jobId,
                success = true,
                error_code = null,
                error_message = null,
                ack_payload = mapOf("duration_ms" to durationMs, "release_id" to data.releaseId),
            )
            PrefetchDownloadResult.EMPTY_PROGRAMS -> ReleaseJobCallbackRequest(
                job_id = data.jobId,
                success = false,
                error_code = "NO_PROGRAMS",
                error_message = "program/list/v3 returned no downloadable content",
                ack_payload = mapOf("duration_ms" to durationMs, "release_id" to data.releaseId, "program_count" to 0),
            )
            PrefetchDownloadResult.DOWNLOAD_FAILED -> ReleaseJobCallbackRequest(
                job_id = data.jobId,
                success = false,
                error_code = "DOWNLOAD_FAILED",
                error_message = "prefetch content download failed after retries",
                ack_payload = mapOf("duration_ms" to durationMs, "release_id" to data.releaseId),
            )
            // NETWORK is reported to the server under the code NETWORK_TIMEOUT.
            PrefetchDownloadResult.NETWORK -> ReleaseJobCallbackRequest(
                job_id = data.jobId,
                success = false,
                error_code = "NETWORK_TIMEOUT",
                error_message = "prefetch download failed after retries",
                ack_payload = mapOf("duration_ms" to durationMs, "release_id" to data.releaseId),
            )
        }
        val callbackResult = deviceRepository.releaseJobCallback(callbackBody)
        // A delivered callback and a queued one both mark the job terminal, so the queued callback
        // stays the job's only one.
        if (callbackResult.isSuccess) {
            terminalStore.add(data.jobId)
            Log.d(TAG, "prefetch done job_id=${data.jobId} callback ok terminal stored")
        } else {
            Log.w(TAG, "prefetch callback failed job_id=${data.jobId} enqueue pending callback")
            pendingQueue.enqueueCallback(callbackBody)
            terminalStore.add(data.jobId)
        }
    }

    /**
     * pending ack/callback 재시도.
     */
    suspend fun flushPending() {
        Log.d(TAG, "prefetch queue flush start")
        flushMutex.withLock { pendingQueue.flush(deviceRepository) }
        Log.d(TAG, "prefetch queue flush end")
    }
}
