/*
 * Holds one snapshot of a device's state as a plain value. Only serial_no, status, online_status
 * and timestamp are required, and every other field defaults to null, so a caller names just the
 * readings it has.
 */
package me.selvenia.nsignage.model.data

/**
 * As a data class it gets equals, hashCode, copy and toString over all thirty fields. Storage and
 * memory figures are strings, while cpu_usage_percent is a Double.
 */
data class DeviceSnapshotRequest(
    val serial_no: String,
    val status: String,
    val online_status: String,
    val timestamp: Long,
    val command_id: String? = null,
    val correlation_id: String? = null,
    val program_id: Int? = null,
    val playlist_id: Int? = null,
    val content_id: Int? = null,
    val template_id: Int? = null,
    val network_type: String? = null,
    val app_version: String? = null,
    val installed_launcher_version: String? = null,
    val storage_used: String? = null,
    val storage_total: String? = null,
    val memory_used: String? = null,
    val memory_total: String? = null,
    val volume: Int? = null,
    val event_uuid: String? = null,
    val error_code: String? = null,
    val error_message: String? = null,
    val cpu_usage_percent: Double? = null,
    val ip_address: String? = null,
    val mac_address: String? = null,
    val device_model: String? = null,
    val resolution: String? = null,
    val orientation: String? = null,
    val region: String? = null,
    val utc_offset: String? = null,
    val android_version: String? = null
)
