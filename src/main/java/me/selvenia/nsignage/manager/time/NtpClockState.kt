/*
 * The four states that NtpClock.clockState passes through from NtpSyncManager.
 */
package me.selvenia.nsignage.manager.time

enum class NtpClockState {
    SYNCED,
    HOLD,
    RESYNCING,
    DEGRADED
}
