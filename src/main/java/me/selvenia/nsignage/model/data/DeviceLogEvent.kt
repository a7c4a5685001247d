/*
 * One device event record. All six fields are Strings, including the timestamp and severity.
 */
package me.selvenia.nsignage.model.data

data class DeviceLogEvent(
    val event_id: String,
    val event_type: String,
    val event_category: String,
    val event_timestamp: String,
    val event_description: String,
    val severity_level: String
)
