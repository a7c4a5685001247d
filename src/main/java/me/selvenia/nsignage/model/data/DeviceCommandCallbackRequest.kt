/*
 * Command callback body: callback_uuid, command_id, result_status and occurred_at_device are
 * required, while all other fields, payload included, default to null.
 */
package me.selvenia.nsignage.model.data

data class DeviceCommandCallbackRequest(
    val callback_uuid: String,
    val command_id: String,
    val serial_no: String? = null,
    val device_id: Int? = null,
    val correlation_id: String? = null,
    val result_status: String,
    val result_code: String? = null,
    val result_message: String? = null,
    val occurred_at_device: String,
    val payload: DeviceCommandCallbackPayload? = null
)
