/*
 * Persists the job_ids whose prefetch callback was delivered or queued in the "prefetch_jobs"
 * preferences, so the record outlasts the process.
 */
package me.selvenia.nsignage.manager.content

import android.content.Context
import android.content.SharedPreferences

/**
 * prefetch job terminal 저장소.
 * 동일 job_id 재수신 시 중복 다운로드 및 콜백 방지용.
 */
class PrefetchJobTerminalStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("prefetch_jobs", Context.MODE_PRIVATE)

    companion object {
        private const val KEY = "terminal_job_ids"
    }

    fun contains(jobId: String): Boolean =
        prefs.getStringSet(KEY, null)?.contains(jobId) == true

    fun add(jobId: String) {
        val current = prefs.getStringSet(KEY, emptySet()) ?: emptySet()
        // Copies the stored set before adding, because the set returned by getStringSet must not
        // be modified in place.
        val set = current.toMutableSet()
        set.add(jobId)
        prefs.edit().putStringSet(KEY, set).apply()
    }
}
