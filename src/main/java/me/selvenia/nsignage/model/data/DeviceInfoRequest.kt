/*
 * Has the same four String fields as DeviceInfo but is a distinct, non-interchangeable type.
 */
package me.selvenia.nsignage.model.data

data class DeviceInfoRequest(
    val model: String,
    val serial_no: String,
    val device_type: String,
    val mac_address: String
)
