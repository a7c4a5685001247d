/*
 * Picks the playlist item that should be on screen at a given server time, treating the list as
 * one loop repeated from UTC midnight. Item lengths come from itemDurationMs and are summed into
 * the loop length. The time since midnight, taken modulo that length, selects both the item and
 * the offset into it. Any device with the same clock and the same list therefore lands on the same
 * item.
 */
package me.selvenia.nsignage.manager.time

import java.util.Calendar
import java.util.TimeZone
import me.selvenia.nsignage.model.data.Playable
import me.selvenia.nsignage.model.data.PlayableType

class WallClockPlaylistScheduler(
    private val defaultImageMs: Long = 20_000L,
    private val minItemMs: Long = 1_000L
) {
    /**
     * The offset is how far into the item playback should already be. The remaining time is how
     * long until the next item starts.
     */
    data class Plan(
        val index: Int,
        val offsetInItemMs: Long,
        val remainingInItemMs: Long,
        val loopMs: Long,
        val dayStartMs: Long
    )

    fun planNow(playables: List<Playable>, nowServerMs: Long): Plan? {
        if (playables.isEmpty()) return null
        val durations = playables.map { itemDurationMs(it) }
        val loopMs = durations.sum()
        if (loopMs <= 0L) {
            val dayStart = dayStartUtcMs(nowServerMs)
            return Plan(index = 0, offsetInItemMs = 0L, remainingInItemMs = defaultImageMs, loopMs = 0L, dayStartMs = dayStart)
        }

        val dayStart = dayStartUtcMs(nowServerMs)
        val posInLoop = mod(nowServerMs - dayStart, loopMs)

        var acc = 0L
        for (i in playables.indices) {
            val dur = durations[i]
            // Example: durations 10000, 20000 and 5000 give a loop of 35000. A posInLoop of 30000
            // fails against 10000 and against 30000, then falls inside the third item, giving
            // index 2, offset 0 and remaining 5000.
            if (posInLoop < acc + dur) {
                val offset = posInLoop - acc
                val remaining = (dur - offset).coerceAtLeast(1L)
                return Plan(i, offset, remaining, loopMs, dayStart)
            }
            acc += dur
        }
        // fallback
        return Plan(0, 0L, durations.first().coerceAtLeast(1L), loopMs, dayStart)
    }

    fun itemDurationMs(playable: Playable): Long {
        return when (playable.playableType) {
            PlayableType.TEMPLATE_LAYOUT -> playable.duration.coerceAtLeast(minItemMs)
            PlayableType.SIMPLE_CONTENT -> {
                val mt = playable.contentItem?.media_type ?: ""
                when {
                    // An image with interval 0 gets defaultImageMs. Every branch is floored at
                    // minItemMs, so a 500 ms video becomes 1000 ms.
                    mt.startsWith("image/") -> (if (playable.interval > 0) playable.interval else defaultImageMs).coerceAtLeast(minItemMs)
                    mt.startsWith("video/") -> playable.duration.coerceAtLeast(minItemMs)
                    else -> defaultImageMs.coerceAtLeast(minItemMs)
                }
            }
        }
    }

    private fun dayStartUtcMs(nowMs: Long): Long {
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        cal.timeInMillis = nowMs
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    /**
     * The result is always in 0 until m. Kotlin's % keeps the sign of the dividend, so -5 mod 3
     * first gives -2, and adding m corrects it to 1.
     */
    private fun mod(value: Long, m: Long): Long {
        if (m <= 0) return 0L
        var r = value % m
        if (r < 0) r += m
        return r
    }
}
