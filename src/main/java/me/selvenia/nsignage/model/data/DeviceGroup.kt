/*
 * Links a zone id to a device id. ip_address defaults to null.
 */
package me.selvenia.nsignage.model.data

data class DeviceGroup(
    val zone_id: Int,
    val device_id: Int,
    val status: String,
    val isVideoWallZone: String,
    val ip_address: String? = null
)
