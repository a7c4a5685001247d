/*
 * Carries the single serial number sent when checking a device.
 */
package me.selvenia.nsignage.model.data

data class DeviceCheckRequest(
    val serial_no: String
)
