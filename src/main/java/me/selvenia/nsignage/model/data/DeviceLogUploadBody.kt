/*
 * Groups one serial number with a read-only list of DeviceLogEvent entries.
 */
package me.selvenia.nsignage.model.data

data class DeviceLogUploadBody(
    val serialNumber: String,
    val events: List<DeviceLogEvent>
)
