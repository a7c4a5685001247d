/*
 * Wraps a DeviceInfoRequest under device_info, the field name DeviceUpdateData also uses.
 */
package me.selvenia.nsignage.model.data

data class DeviceUpdateRequest(
    val device_info: DeviceInfoRequest
)
