/*
 * Pairs a list of Int days with a list of time ranges.
 */
package me.selvenia.nsignage.model.data

data class DeviceDayTime (
    val days: List<Int>,
    val times: List<DeviceTimeRange>
)
