/*
 * Runs the app under Robolectric against a real CMS process and checks start-up, boot, main
 * playback and log upload. The CMS starts once per class, and each test resets the app's static
 * state. The test then calls startApp before building any activity, because LazyApplication makes
 * Robolectric create the application only when it is first requested. Results are read from views,
 * started intents, the local playback log database and the requests the CMS recorded. runUntil
 * advances the main looper in step with the wall clock, so every timeout is in real milliseconds.
 */
package me.selvenia.nsignage

import android.content.Intent
import android.widget.TextView
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import me.selvenia.nsignage.database.AppDatabase
import me.selvenia.nsignage.manager.content.PlayableListManager
import me.selvenia.nsignage.manager.logging.DeviceLoggingManager
import me.selvenia.nsignage.manager.logging.PlaybackLoggingManager
import me.selvenia.nsignage.model.data.ContentItem
import me.selvenia.nsignage.model.data.DisplayType
import me.selvenia.nsignage.model.data.DayTime
import me.selvenia.nsignage.model.data.Program
import me.selvenia.nsignage.model.data.ProgramContent
import me.selvenia.nsignage.model.data.ProgramSettings
import me.selvenia.nsignage.model.data.TimeRange
import me.selvenia.nsignage.receiver.BootReceiver
import me.selvenia.nsignage.view.InitialLoadingActivity
import me.selvenia.nsignage.view.MainActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/** J1 start, J2 boot start, J5 main playback and J21 logs, with the app started from the manifest. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppStartTest {
    companion object {
        @JvmStatic @BeforeClass fun cms() = AppTestHost.startCms()
        @JvmStatic @AfterClass fun stop() = AppTestHost.stopCms()
    }

    /**
     * freshStart also clears the requests the CMS has recorded, so index 0 below is always this
     * test's own first request.
     */
    @Before fun fresh() = AppTestHost.freshStart()

    @Test
    fun startShowsTheLoadingScreenWithVersionStatusAndPairingCode() {
        val app = AppTestHost.startApp()
        val activity = Robolectric.buildActivity(InitialLoadingActivity::class.java).setup().get()
        val code = activity.findViewById<TextView>(R.id.pairingCodeTextView)!!

        // The pairing code is filled in asynchronously once the pairing request has gone out; a
        // length of 6 marks its arrival.
        assertTrue(AppTestHost.runUntil { code.text.length == 6 })
        // The code on screen must be the same pair_code the app sent in its first pairing request.
        assertEquals(code.text.toString(), AppTestHost.requests("/device/pairing-request").getJSONObject(0).getJSONObject("body").getString("pair_code"))
        assertTrue(activity.findViewById<TextView>(R.id.versionTextView)!!.text.contains(BuildConfig.VERSION_NAME))
        assertTrue(activity.findViewById<TextView>(R.id.statusMessageTextView)!!.text.isNotBlank())
        assertEquals("InitialLoadingActivity", app.getCurrentActivityName())
    }

    @Test
    fun uncaughtExceptionIsHandedOnToThePreviousHandler() {
        // Kept so that finally can restore it, leaving later tests in the same JVM unaffected.
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val handed = mutableListOf<Throwable>()
        // Installed before startApp so that the app finds this recorder as the handler already in
        // place.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handed += e }
        try {
            AppTestHost.startApp()
            val crash = IllegalStateException("crash")
            // After start the default handler is the app's own; the list must then hold exactly
            // this one throwable, passed on unchanged.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            assertEquals(listOf<Throwable>(crash), handed)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    @Test
    fun bootOpensTheLoadingScreen() {
        val app = AppTestHost.startApp()
        // Delivers the boot broadcast directly, as the system would after boot.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))

        // peek waits without consuming, so nextStartedActivity below still returns the same
        // intent.
        assertTrue(AppTestHost.runUntil { shadowOf(app).peekNextStartedActivity() != null })
        assertEquals(InitialLoadingActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun mainPlaysTheFirstItemAndAdvancesToTheNext() {
        val app = AppTestHost.startApp(paired = true)
        // Built from it = 1 and 2, so the two items differ in their numeric fields and in file
        // name (c1.png, c2.png).
        val items = (1..2).map { ContentItem(it, 1, it - 1, "1", "c$it.png", "", "image/png", "a".repeat(64), "sha256", "content") }
        // Every weekday 0..6 from 00:00 to 23:59, so the program is in schedule whenever the test
        // runs.
        val always = ProgramSettings(listOf(DayTime((0..6).toList(), listOf(TimeRange(to = "23:59", from = "00:00")))))
        // Programs go straight into the manager, without any download from the CMS, before
        // MainActivity is built and reads them.
        PlayableListManager.getInstance(app).setPrograms(
            listOf(Program("content", "1", always, 1, "p1", listOf(ProgramContent(items)), "2099-12-31", "2000-01-01"))
        )
        Robolectric.buildActivity(MainActivity::class.java).setup()

        val dao = AppDatabase.getDatabase(app).playbackLogDao()
        // Both items are uncached, so each play fails: the first one backs off and Main advances to the next by the clock.
        assertTrue(AppTestHost.runUntil(10_000) { runBlocking { dao.getAllLogsForUpload() }.map { it.content_id }.distinct().size == 2 })
    }

    @Test
    fun eventAndPlaybackLogsOfARunReachTheCms() {
        // One all-day program with the single image l1.png as content id 1.
        AppTestHost.servePrograms("l1.png")
        val app = AppTestHost.startApp(paired = true)
        Robolectric.buildActivity(InitialLoadingActivity::class.java).setup()
        // The loading screen starts Main by itself; Robolectric only records that intent, so the
        // test builds Main explicitly next.
        assertNotNull(AppTestHost.started(app, MainActivity::class.java))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dao = AppDatabase.getDatabase(app).playbackLogDao()
        // The lone item plays once per cycle: by its third start, both earlier plays are completed.
        assertTrue(AppTestHost.runUntil(30_000) { runBlocking { dao.getAllLogsForUpload() }.size >= 3 })
        // Of at least three starts, exactly two are completed; the newest play is still running.
        assertEquals(2, runBlocking { dao.getCompletedLogCount() })
        // Main is recreated on each start of playback: the new one is created before the old one is destroyed.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The old Main is destroyed only after the new one exists; the upload job, read through
        // reflection by its field name, must survive this.
        main.pause().stop().destroy()
        val upload = PlaybackLoggingManager::class.java.getDeclaredField("uploadJob").apply { isAccessible = true }
        assertTrue((upload.get(PlaybackLoggingManager.getInstance(app, DisplayType.MAIN)) as Job).isActive)

        runBlocking {
            // Calls the managers' private upload once instead of waiting for their interval.
            AppTestHost.uploadPendingLogs(PlaybackLoggingManager.getInstance(app, DisplayType.MAIN))
            AppTestHost.uploadPendingLogs(DeviceLoggingManager.getInstance(app))
        }
        val played = AppTestHost.requests("/device/playback/log").getJSONObject(0).getJSONObject("body").getJSONArray("logs")
        assertEquals(1, played.getJSONObject(0).getInt("content_id"))
        assertTrue(AppTestHost.requests("/device/event/log").toString().contains("DEVICE_BOOT"))
        // Uploaded completed logs are removed locally, so the count falls from 2 to 0.
        assertEquals(0, runBlocking { dao.getCompletedLogCount() })
    }
}
