/*
 * Adapts NtpSyncManager to SynchronizedClock as a process-wide singleton. Time, sync age and clock
 * state are delegated directly. The clock counts as valid only after a last-sync local time above
 * zero has been recorded.
 */
package me.selvenia.nsignage.manager.time

import android.content.Context

class NtpClock private constructor(context: Context) : SynchronizedClock {
    private val ntp: NtpSyncManager = NtpSyncManager.getInstance(context)

    override fun nowMs(): Long = ntp.nowServerEstimatedMs()
    override fun isValid(): Boolean = ntp.getLastSyncLocalMs() > 0
    override fun syncAgeMs(): Long = ntp.getSyncAgeMs()
    fun clockState(): NtpClockState = ntp.clockState

    companion object {
        @Volatile private var INSTANCE: NtpClock? = null

        fun getInstance(context: Context): NtpClock {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: NtpClock(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
}
