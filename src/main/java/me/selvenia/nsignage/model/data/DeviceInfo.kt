/*
 * Immutable hardware details for a device: model, serial, type and MAC address.
 */
package me.selvenia.nsignage.model.data

data class DeviceInfo(
    val model: String,
    val serial_no: String,
    val device_type: String,
    val mac_address: String
)
