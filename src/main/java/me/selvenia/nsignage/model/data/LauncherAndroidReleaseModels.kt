/*
 * Flattens a socket message by lifting its nested "data" map and overlaying the top-level envelope
 * keys, then validates the merged map into a LauncherAndroidReleasePayload. Pass the result of
 * mergeLauncherAndroidSocketMap to parseLauncherAndroidReleasePayload. The parser returns null
 * when a required field is missing or malformed; optional fields fall back to null or to defaults.
 */
package me.selvenia.nsignage.model.data

import java.io.IOException

/** Socket message **`data` 한 겹** + envelope 키 병합. */
fun mergeLauncherAndroidSocketMap(messageObj: Map<*, *>): Map<*, *> {
    // If "data" is missing or is not a map, the message is returned unchanged.
    val data = messageObj["data"] as? Map<*, *> ?: return messageObj
    val inner = LinkedHashMap<Any?, Any?>()
    inner.putAll(data)
    // Envelope keys are copied after the entries of data, so a key present in both takes the
    // envelope value, and "data" itself is dropped.
    for ((k, v) in messageObj) {
        if (k != "data") {
            inner[k] = v
        }
    }
    return inner
}

/**
 * Numbers are truncated with toInt, and numeric strings are parsed; anything else gives null.
 */
private fun intFromSocket(map: Map<*, *>, key: String): Int? =
    when (val value = map[key]) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }

/** [mergeLauncherAndroidSocketMap] 결과에서 payload 파싱. */
@Throws(IOException::class)
fun parseLauncherAndroidReleasePayload(merged: Map<*, *>): LauncherAndroidReleasePayload? {
    val jobId = merged["job_id"]?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val deviceInfo = merged["device_info"] as? Map<*, *>
    // The top-level device_id wins; device_info.device_id is used only when the top-level value is
    // missing or unparseable.
    val deviceId =
        intFromSocket(merged, "device_id")
            ?: deviceInfo?.let { intFromSocket(it, "device_id") }
            ?: return null
    // Any non-hex character is removed, not rejected, so "AB:CD" becomes "abcd".
    val sha =
        merged["apk_sha256"]?.toString()?.trim()?.lowercase()?.replace(":", "")?.filter {
            it.isDigit() || it in 'a'..'f'
        } ?: return null
    // Exactly 64 hex characters must remain after filtering.
    if (sha.length != 64) return null
    val signatureFingerprint =
        merged["signature_fingerprint"]
            ?.toString()
            ?.trim()
            ?.lowercase()
            ?.replace(":", "")
            ?.filter { it.isDigit() || it in 'a'..'f' }
            ?: return null
    if (signatureFingerprint.length != 64) return null
    // Unlike the optional numbers below, a missing or unparseable version_code rejects the whole
    // payload.
    val versionCode =
        when (val value = merged["version_code"]) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull() ?: return null
            else -> return null
        }
    val path = merged["path"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
    val apkUrl = merged["apk_url"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
    // At least one of path or apk_url must be non-blank.
    if (path.isNullOrEmpty() && apkUrl.isNullOrEmpty()) return null
    val apkSize =
        when (val value = merged["apk_size_bytes"]) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull()
            else -> null
        }
    val minSdk =
        when (val value = merged["min_sdk_version"]) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull()
            else -> null
        }
    // 값이 없거나 숫자가 아니면 기본 6600초, 최소 60초
    val ackSec =
        when (val value = merged["ack_deadline_sec"]) {
            is Number -> value.toInt().coerceAtLeast(60)
            is String -> value.toIntOrNull()?.coerceAtLeast(60) ?: 6600
            else -> 6600
        }
    // This value is kept untrimmed and may be blank.
    val targetVer = merged["target_app_version"]?.toString()
    val pkg = merged["package_name"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
    // serial_no falls back to the "device" key.
    val serialNo =
        merged["serial_no"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            ?: merged["device"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
    return LauncherAndroidReleasePayload(
        job_id = jobId,
        device_id = deviceId,
        path = path,
        apk_url = apkUrl,
        apk_size_bytes = apkSize,
        apk_sha256 = sha,
        signature_fingerprint = signatureFingerprint,
        version_code = versionCode,
        target_app_version = targetVer,
        package_name = pkg,
        min_sdk_version = minSdk,
        ack_deadline_sec = ackSec,
        serial_no = serialNo,
    )
}
