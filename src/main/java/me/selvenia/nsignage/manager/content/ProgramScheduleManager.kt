/*
 * Keeps the playlist in step with program schedules. It stores the full program list, filters it
 * through ScheduleValidator about once a minute, and hands the result to PlayableListManager only
 * when the active program IDs differ. startScheduleMonitoring saves the list, cancels any earlier
 * loop and starts a new one on an IO scope. Each check runs on the main thread, and when the
 * active set changes, onScheduleStateChanged is told whether any program is active. The single
 * instance is built from the application context.
 */
package me.selvenia.nsignage.manager.content

import android.content.Context
import android.util.Log

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.selvenia.nsignage.helper.ScheduleValidator
import me.selvenia.nsignage.model.data.Program

/**
 * 프로그램 스케줄 관리자
 * 프로그램의 활성화 시간을 주기적으로 체크하여 재생 목록 업데이트
 */
class ProgramScheduleManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "ProgramScheduleManager"

        @Volatile
        private var instance: ProgramScheduleManager? = null

        /**
         * Double-checked locking on the volatile field, so concurrent first calls still create
         * only one manager. The application context is kept so the singleton never holds an
         * Activity.
         */
        fun getInstance(context: Context): ProgramScheduleManager {
            return instance ?: synchronized(this) {
                instance ?: ProgramScheduleManager(context.applicationContext).also {
                    instance = it
                }
            }
        }

        /**
         * After this, the next getInstance call builds a new manager with a fresh scope, because
         * the old instance's scope is cancelled and cannot launch again.
         */
        fun cleanup() {
            instance?.cleanup()
            instance = null
        }
    }

    private val playableListManager = PlayableListManager.getInstance(context)
    private var scheduleJob: Job? = null

    /**
     * With SupervisorJob, a failed child does not cancel the scope, so a later
     * startScheduleMonitoring can still launch.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // 전체 프로그램 목록을 보관 (스케줄 변경 시 재필터링용)
    private var allPrograms: List<Program> = emptyList()

    // 스케줄 상태 변화 콜백
    var onScheduleStateChanged: ((hasActivePrograms: Boolean) -> Unit)? = null

    /**
     * 스케줄 모니터링 시작
     */
    fun startScheduleMonitoring(programs: List<Program>) {
        // 전체 프로그램 저장
        allPrograms = programs

        // 기존 모니터링 중지
        stopScheduleMonitoring()

        // 1분마다 체크
        scheduleJob = scope.launch {
            // The check runs before the first delay, so the playlist is filtered as soon as
            // monitoring starts, then every 60 seconds.
            while (isActive) {
                
                try {
                    checkAndUpdateSchedule()
                    delay(60000) // 60초 대기
                } catch (e: CancellationException) {
                    // Cancellation thrown from delay or withContext ends the loop here instead of
                    // being logged as an error and retried.
                    Log.d(TAG, "Schedule monitoring cancelled")
                    break
                } catch (e: Exception) {
                    // Any other failure retries after 5 seconds instead of waiting the full
                    // minute.
                    Log.e(TAG, "Error in schedule monitoring", e)
                    // 에러 발생시에도 짧은 대기 후 계속
                    try {
                        delay(5000) // 5초 대기 후 재시도
                    } catch (delayEx: CancellationException) {
                        Log.d(TAG, "Schedule monitoring cancelled during delay")
                        break
                    }
                }
            }
        }

        // The count is of the whole list handed in, not of the active programs.
        Log.d(TAG, "Started schedule monitoring for ${programs.size} programs")
    }

    /**
     * 스케줄 체크 및 업데이트
     */
    private suspend fun checkAndUpdateSchedule() {
        // Reading and updating PlayableListManager and calling the callback all happen on the main
        // thread.
        withContext(Dispatchers.Main) {
            val activePrograms = ScheduleValidator.filterActivePrograms(allPrograms)
            val currentActivePrograms = playableListManager.getAllPrograms()

            // 활성 프로그램 목록이 변경되었는지 확인
            val hasChanged = if (currentActivePrograms.size != activePrograms.size) {
                true
            } else {
                // 프로그램 ID 비교
                val currentIds = currentActivePrograms.map { it.program_id }
                val activeIds = activePrograms.map { it.program_id }
                // The comparison keeps order, so the same IDs in another order count as a change.
                // For example, current [1, 2] and active [2, 1] give true. A size difference
                // short-circuits before the IDs are mapped.
                currentIds != activeIds
            }

            // The callback fires only on a change. It passes false when every program has left its
            // window and the list becomes empty.
            if (hasChanged) {
                val programInfo = activePrograms.map {
                    "${it.program_name} (ID: ${it.program_id})"
                }

                Log.d(TAG, "Schedule changed - Active programs: $programInfo")

                // 플레이리스트 업데이트
                playableListManager.setPrograms(activePrograms)
                Log.d(TAG, "Schedule updated: ${activePrograms.size} active programs")

                // 스케줄 상태 변화 알림
                onScheduleStateChanged?.invoke(activePrograms.isNotEmpty())
            } else {
                Log.d(TAG, "Schedule unchanged - ${activePrograms.size} active programs")
            }
        }
    }

    /**
     * 스케줄 모니터링 중지
     */
    fun stopScheduleMonitoring() {
        // Cancel only requests a stop. The loop ends at its next suspension point, the delay or
        // withContext.
        scheduleJob?.cancel()
        scheduleJob = null
        Log.d(TAG, "Stopped schedule monitoring")
    }

    /**
     * 현재 활성화된 프로그램 목록 반환
     */
    fun getCurrentActivePrograms(): List<Program> {
        // Filters again at call time, so the result can differ from the playlist until the next
        // periodic check applies it.
        return ScheduleValidator.filterActivePrograms(allPrograms)
    }

    /**
     * 정리
     */
    fun cleanup() {
        // Cancelling the scope means this instance cannot run monitoring again. Clearing the
        // callback stops further notifications to the holder.
        stopScheduleMonitoring()
        scope.cancel()
        onScheduleStateChanged = null
    }
}
