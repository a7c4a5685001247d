/*
 * Holds the day-time entries that make up a program's settings.
 */
package me.selvenia.nsignage.model.data

data class ProgramSettings(
    val daytimes: List<DayTime>
)
