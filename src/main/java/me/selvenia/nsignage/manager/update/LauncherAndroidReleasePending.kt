/*
 * Keeps one pending launcher release job in a private shared-preferences file, so it survives
 * process restarts. save writes all three values in one edit, clear removes them, and peek reads
 * them back. peek returns null unless the job id is non-blank and both numbers are positive.
 */
package me.selvenia.nsignage.manager.update

import android.content.Context

/**
 * Persists the pending launcher release job id, device id and target `version_code` in shared preferences.
 */
object LauncherAndroidReleasePending {
    private const val PREFS = "launcher_android_release_pending"
    private const val K_JOB = "job_id"
    private const val K_DEVICE = "device_id"
    private const val K_VC = "version_code"

    fun save(
        context: Context,
        jobId: String,
        deviceId: Int,
        versionCode: Int,
    ) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(K_JOB, jobId)
            .putInt(K_DEVICE, deviceId)
            .putInt(K_VC, versionCode)
            .apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun peek(context: Context): Triple<String, Int, Int>? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val jobId = prefs.getString(K_JOB, null)?.trim().orEmpty()
        if (jobId.isEmpty()) return null
        val deviceId = prefs.getInt(K_DEVICE, 0)
        val versionCode = prefs.getInt(K_VC, 0)
        // Missing keys default to 0, so a partial or absent record reads as no pending job.
        if (deviceId <= 0 || versionCode <= 0) return null
        return Triple(jobId, deviceId, versionCode)
    }
}
