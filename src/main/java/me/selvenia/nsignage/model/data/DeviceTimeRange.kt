package me.selvenia.nsignage.model.data

/**
 * One time range of a device on/off schedule, stored as JSON "from"/"to" ("HH:mm").
 */
data class DeviceTimeRange(
    val from: String,
    val to: String
)
