/*
 * Fetches this device's program list on the IO dispatcher through one shared instance. getInstance
 * keeps only the application context, and loadPrograms reads the paired serial from the
 * "device_prefs" preferences and passes it to the repository, whose Result it returns as is. An
 * absent serial or any thrown exception becomes Result.failure rather than propagating.
 */
package me.selvenia.nsignage.manager.content

import android.content.Context
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.selvenia.nsignage.model.data.Program
import me.selvenia.nsignage.model.repository.PlayableRepository

/**
 * 콘텐츠 로딩 매니저
 * program/list/v3 -> 프로그램 목록 반환
 */
class PlayableLoadingManager private constructor(private val context: Context) {

    private val repository = PlayableRepository()

    companion object {
        private const val TAG = "ContentLoadingManager"

        @Volatile
        private var INSTANCE: PlayableLoadingManager? = null

        fun getInstance(context: Context): PlayableLoadingManager {
            return INSTANCE ?: synchronized(this) {
                // The second null check inside synchronized stops two threads that both saw null
                // from building two instances.
                INSTANCE ?: PlayableLoadingManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    suspend fun loadPrograms(): Result<List<Program>> =
        withContext(Dispatchers.IO) {
            try {
                val prefs = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
                val serial = prefs.getString("serial_no", "") ?: ""
                // An empty or missing serial means the device is unpaired, so the repository is
                // not called.
                if (serial.isEmpty()) {
                    Log.e(TAG, "Cannot load programs: device serial is empty (not paired)")
                    return@withContext Result.failure(Exception("Device not paired"))
                }
                Log.d(TAG, "Loading programs for serial: $serial")
                val result = repository.getProgramList(serial)
                if (result.isSuccess) {
                    Log.d(TAG, "Loaded ${result.getOrThrow().size} programs from /program/list/v3")
                }
                result
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load programs", e)
                Result.failure(e)
            }
        }
}
