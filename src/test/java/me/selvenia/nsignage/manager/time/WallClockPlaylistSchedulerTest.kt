/*
 * Plain JVM test of WallClockPlaylistScheduler.planNow, which places a wall-clock instant inside a
 * loop of playables counted from UTC midnight. It checks the default duration for an image with
 * zero duration and the floor applied to a short template.
 */
package me.selvenia.nsignage.manager.time

import me.selvenia.nsignage.model.data.ContentItem
import me.selvenia.nsignage.model.data.DisplayType
import me.selvenia.nsignage.model.data.Playable
import me.selvenia.nsignage.model.data.PlayableType
import me.selvenia.nsignage.model.data.TemplateLayout
import org.junit.Assert.assertEquals
import org.junit.Test

class WallClockPlaylistSchedulerTest {
    /**
     * simple() builds a SIMPLE_CONTENT playable on the main display whose media type, duration and
     * interval the test chooses.
     */
    private fun simple(mediaType: String, duration: Long, interval: Long) = Playable(
        "p", DisplayType.MAIN, ContentItem(1, 1, 0, "0", "f", "u", mediaType, type = "content"), null,
        duration, interval, PlayableType.SIMPLE_CONTENT)

    @Test
    fun planFollowsTheLoopFromUtcMidnight() {
        val playables = listOf(
            simple("image/png", duration = 0, interval = 0),          // default 20 s
            simple("video/mp4", duration = 10_000, interval = 0),
            Playable("t", DisplayType.MAIN, null, TemplateLayout(1, emptyList(), 300), 300, 0, PlayableType.TEMPLATE_LAYOUT), // 1 s floor
        )
        val midnight = 1_735_689_600_000L // 2025-01-01T00:00:00Z
        // The loop is 20,000 + 10,000 + 1,000 = 31,000 ms, because the template's 300 ms duration
        // is raised to its 1,000 ms floor.
        val scheduler = WallClockPlaylistScheduler()

        // Loop 31 s; 3 loops plus 27 s in: the video, 7 s played, 3 s left.
        assertEquals(WallClockPlaylistScheduler.Plan(1, 7_000, 3_000, 31_000, midnight),
            scheduler.planNow(playables, midnight + 3 * 31_000 + 27_000))
        // 30.5 s into a loop: the template, on its 1 s floor.
        assertEquals(WallClockPlaylistScheduler.Plan(2, 500, 500, 31_000, midnight),
            scheduler.planNow(playables, midnight + 30_500))
    }
}
