/*
 * Holds a status string plus a message and DeviceUpdateData, either of which may be null.
 */
package me.selvenia.nsignage.model.data

data class DeviceUpdateResponse(
    val status: String,
    val message: String?,
    val data: DeviceUpdateData?
)
