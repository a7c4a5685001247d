/*
 * Pairs an integer id with a DeviceInfoResponse.
 */
package me.selvenia.nsignage.model.data

data class DeviceUpdateData(
    val id: Int,
    val device_info: DeviceInfoResponse
)
