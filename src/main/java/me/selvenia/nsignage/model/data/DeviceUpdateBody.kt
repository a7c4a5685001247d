/*
 * Wraps one DeviceInfoRequest; equals, hashCode and copy come from the data class.
 */
package me.selvenia.nsignage.model.data

data class DeviceUpdateBody(val device_info: DeviceInfoRequest)
