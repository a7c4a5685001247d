/*
 * Carries the result details of a device command callback; only action_type is required, and every
 * other field is optional and defaults to null.
 */
package me.selvenia.nsignage.model.data

data class DeviceCommandCallbackPayload(
    val action_type: String,
    val latency_ms: Long? = null,
    val freed_bytes: Long? = null,
    val freed_count: Int? = null,
    val file_name: String? = null,
    val file_size_bytes: Long? = null,
    val compressed_size_bytes: Long? = null,
    val compression: String? = null,
    val mime_type: String? = null,
    val capture_duration_ms: Long? = null,
    val download_state: String? = null
)
