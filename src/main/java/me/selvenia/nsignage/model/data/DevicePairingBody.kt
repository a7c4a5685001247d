/*
 * Couples a pair code string with a DeviceInfoRequest about the device.
 */
package me.selvenia.nsignage.model.data

data class DevicePairingBody(
    val pair_code: String,
    val device_info: DeviceInfoRequest
)
