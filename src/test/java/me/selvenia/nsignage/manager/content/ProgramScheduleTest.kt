package me.selvenia.nsignage.manager.content

import android.os.Looper
import java.util.Calendar
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import me.selvenia.nsignage.helper.ScheduleValidator
import me.selvenia.nsignage.model.data.ContentItem
import me.selvenia.nsignage.model.data.DayTime
import me.selvenia.nsignage.model.data.Program
import me.selvenia.nsignage.model.data.ProgramContent
import me.selvenia.nsignage.model.data.ProgramSettings
import me.selvenia.nsignage.model.data.TimeRange
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J7: program schedule rules and the on/off transitions that ProgramScheduleManager reports. */
@RunWith(RobolectricTestRunner::class)
class ProgramScheduleTest {
    private val image = ContentItem(1, 1, 0, "10", "a.png", "http://127.0.0.1/a.png", "image/png", "a".repeat(64), "sha256", "content")

    private fun program(id: Int, start: String, end: String, days: List<Int>, from: String, to: String) =
        Program("program", "10", ProgramSettings(listOf(DayTime(days, listOf(TimeRange(to = to, from = from))))),
            id, "p$id", listOf(ProgramContent(listOf(image))), end, start)

    private fun at(y: Int, m: Int, d: Int, h: Int, min: Int) = Calendar.getInstance().apply { set(y, m - 1, d, h, min, 30) }

    @After
    fun tearDown() {
        ProgramScheduleManager.cleanup()
        PlayableListManager.cleanup()
    }

    @Test
    fun programIsActiveOnlyInsideItsDatesDaysAndTimes() {
        val p = program(1, "2025-03-01", "2025-03-31", listOf(1, 2), "09:00", "18:00") // Monday, Tuesday
        assertTrue(ScheduleValidator.isProgramActive(p, at(2025, 3, 3, 9, 0)))   // Monday, first minute
        assertTrue(ScheduleValidator.isProgramActive(p, at(2025, 3, 31, 18, 0))) // Monday, last day and minute
        assertFalse(ScheduleValidator.isProgramActive(p, at(2025, 3, 3, 18, 1)))  // after the time range
        assertFalse(ScheduleValidator.isProgramActive(p, at(2025, 3, 5, 12, 0)))  // Wednesday
        assertFalse(ScheduleValidator.isProgramActive(p, at(2025, 2, 25, 12, 0))) // Tuesday before the start date
        assertFalse(ScheduleValidator.isProgramActive(p, at(2025, 4, 1, 12, 0)))  // Tuesday after the end date

        val night = program(2, "2025-01-01", "2025-12-31", (0..6).toList(), "22:00", "07:00")
        assertTrue(ScheduleValidator.isProgramActive(night, at(2025, 6, 1, 23, 30)))
        assertTrue(ScheduleValidator.isProgramActive(night, at(2025, 6, 1, 6, 59)))
        assertFalse(ScheduleValidator.isProgramActive(night, at(2025, 6, 1, 8, 0)))

        val content = p.copy(type = "content", program_id = 3)
        val active = ScheduleValidator.filterActivePrograms(listOf(p, content, p.copy(type = "other")), at(2025, 3, 5, 12, 0))
        assertEquals(listOf(3), active.map { it.program_id })
    }

    @Test
    fun scheduleMonitoringReportsOnAndOffTransitions() {
        val context = RuntimeEnvironment.getApplication()
        val manager = ProgramScheduleManager.getInstance(context)
        val states = LinkedBlockingQueue<Boolean>()
        manager.onScheduleStateChanged = { states.add(it) }
        val playables = PlayableListManager.getInstance(context)

        manager.startScheduleMonitoring(listOf(program(1, "2000-01-01", "2099-12-31", (0..6).toList(), "00:00", "23:59")))
        assertTrue(await(states))
        assertEquals(1, playables.getMainDisplayPlayables().size)

        manager.startScheduleMonitoring(listOf(program(1, "2000-01-01", "2000-12-31", (0..6).toList(), "00:00", "23:59")))
        assertFalse(await(states))
        assertTrue(playables.getMainDisplayPlayables().isEmpty())
    }

    private fun await(states: LinkedBlockingQueue<Boolean>): Boolean {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            states.poll(10, TimeUnit.MILLISECONDS)?.let { return it }
        }
        throw AssertionError("no schedule state change")
    }
}
