/*
 * A millisecond clock that also reports whether it is valid and how old its sync is.
 */
package me.selvenia.nsignage.manager.time

interface SynchronizedClock {
    fun nowMs(): Long
    fun isValid(): Boolean
    fun syncAgeMs(): Long
}
