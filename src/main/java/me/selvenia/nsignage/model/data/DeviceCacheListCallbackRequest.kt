/*
 * Carries a device's cache listing for one command, tagged with serial number, dashboard and
 * callback id; device id and totals default to null.
 */
package me.selvenia.nsignage.model.data

data class DeviceCacheListCallbackRequest(
    val command_id: String,
    val serial_no: String,
    val device_id: Int? = null,
    val dashboard_id: String,
    val callback_uuid: String,
    val occurred_at_device: String,
    val total_count: Int? = null,
    val total_bytes: Long? = null,
    val entries: List<DeviceCacheListEntry>,
)
