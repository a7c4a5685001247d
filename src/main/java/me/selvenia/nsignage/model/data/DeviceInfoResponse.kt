/*
 * Describes a device's model, serial, versions, orientation, display and network addresses; every
 * field is a non-null String except resolution.
 */
package me.selvenia.nsignage.model.data

data class DeviceInfoResponse(
    val model: String,
    val serial_no: String,
    val version: String,
    val orientation: String,
    val firmware_version: String,
    val resolution: Resolution,
    val mac_address: String,
    val ip_address: String,
    val subnet_mask: String,
    val device_type: String,
    val display_type: String,
    val app_version: String
)
