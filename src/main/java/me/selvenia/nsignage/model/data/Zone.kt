/*
 * Holds a zone whose id and device group list may be null, so callers must check both.
 */
package me.selvenia.nsignage.model.data

data class Zone (
    val zone_id: Int?,
    val device_group: List<DeviceGroup>?
)
