/*
 * Pairs a list of day numbers with a list of TimeRange values.
 */
package me.selvenia.nsignage.model.data

data class DayTime(
    val days: List<Int>,
    val times: List<TimeRange>
)
