/*
 * The class declares `to` before `from`, so positional construction takes the end first.
 */
package me.selvenia.nsignage.model.data

data class TimeRange(val to: String, val from: String)
