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
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val j = p.getString(K_JOB, null)?.trim().orEmpty()
        // A blank job id also counts as nothing pending, and the trimmed id is what gets returned.
        if (j.isEmpty()) return null
        val d = p.getInt(K_DEVICE, 0)
        val v = p.getInt(K_VC, 0)
        // Missing ints read back as 0, so a non-positive device id or version code means there is
        // no usable pending release.
        if (d <= 0 || v <= 0) return null
        return Triple(j, d, v)
    }
}
