/*
 * Holds a release job as built by parseLauncherAndroidReleasePayload, with both hashes stored as
 * 64 lowercase hex characters and ack_deadline_sec at least 60.
 */
package me.selvenia.nsignage.model.data

data class LauncherAndroidReleasePayload(
    val job_id: String,
    val device_id: Int,
    val path: String?,
    val apk_url: String?,
    val apk_size_bytes: Long?,
    val apk_sha256: String,
    val signature_fingerprint: String,
    val version_code: Int,
    val target_app_version: String?,
    val package_name: String?,
    val min_sdk_version: Int?,
    val ack_deadline_sec: Int,
    val serial_no: String?,
)
