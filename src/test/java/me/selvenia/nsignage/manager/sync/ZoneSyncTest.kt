/*
 * Tests zone sync by starting the app paired in a video-wall zone and playing the other member of
 * the group from the test. startInZone puts this machine's IP first (master) or second in the
 * device_group it serves through AppTestHost, then waits for PAIRED. The test side is a
 * UdpMulticastClient facing a master app, or a UdpMulticastServer facing a slave app. Playback is
 * checked through the playback-log rows that starts() reads from the database.
 * ZoneSyncManager.cleanup runs after each test, so the next getInstance returns a new manager.
 */
package me.selvenia.nsignage.manager.sync

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import me.selvenia.nsignage.AppTestHost
import me.selvenia.nsignage.NSignageApplication
import me.selvenia.nsignage.database.AppDatabase
import me.selvenia.nsignage.manager.content.PlayableListManager
import me.selvenia.nsignage.manager.device.DevicePairingManager
import me.selvenia.nsignage.model.data.ContentItem
import me.selvenia.nsignage.model.data.DayTime
import me.selvenia.nsignage.model.data.Program
import me.selvenia.nsignage.model.data.ProgramContent
import me.selvenia.nsignage.model.data.ProgramSettings
import me.selvenia.nsignage.model.data.TimeRange
import me.selvenia.nsignage.view.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** J20 zone sync of a video-wall group over UDP multicast, with the app started as its master or as a slave. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ZoneSyncTest {
    companion object {
        @JvmStatic @BeforeClass fun cms() = AppTestHost.startCms()
        @JvmStatic @AfterClass fun stop() = AppTestHost.stopCms()
        const val ZONE = 7
    }

    private lateinit var app: NSignageApplication

    @Before fun fresh() = AppTestHost.freshStart()
    @After fun end() = ZoneSyncManager.cleanup()

    /** Starts the app paired in a video-wall zone whose group lists this machine first (master) or second; [beforeGroup] runs before the app has the group. */
    private fun startInZone(master: Boolean, beforeGroup: () -> Unit = {}) {
        app = AppTestHost.startApp(paired = true)
        beforeGroup()
        val pairing = DevicePairingManager.getInstance(app)
        val me = pairing.getDeviceIpAddress()!!
        val other = me.substringBeforeLast('.') + "." + (me.substringAfterLast('.').toInt() xor 1)
        fun entry(ip: String) = JSONObject().put("zone_id", ZONE).put("device_id", 1).put("status", "ON").put("isVideoWallZone", "Y").put("ip_address", ip)
        val group = if (master) listOf(me, other) else listOf(other, me)
        // The device_group order decides the roles: the first listed address is the master.
        AppTestHost.control("devices", JSONObject().put("serial_no", AppTestHost.SERIAL)
            .put("zone", JSONObject().put("zone_id", ZONE).put("device_group", JSONArray(group.map { entry(it) }))))
        pairing.requestHandleDeviceStatus(app)
        // The zone assertion after this holds only once the status request has stored PAIRED.
        assertTrue(AppTestHost.runUntil { app.getSharedPreferences("device_prefs", 0).getString("status", null) == "PAIRED" })
        assertEquals("$ZONE", pairing.getZoneId())
    }

    /** Two cached images of ten minutes each in a program that always runs. */
    private fun setPrograms() {
        // A 4×4 PNG is written for both items, and its real SHA-256 hex digest is given as their
        // checksum.
        val bytes = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val dir = File(app.cacheDir, "downloaded_images").apply { mkdirs() }
        val items = (1..2).map { File(dir, "z$it.png").writeBytes(bytes); ContentItem(it, 1, it - 1, "1", "z$it.png", "", "image/png", sha, "sha256", "content") }
        // Days 0 to 6 with 00:00–23:59 make the program active at any moment the test runs.
        val always = ProgramSettings(listOf(DayTime((0..6).toList(), listOf(TimeRange(to = "23:59", from = "00:00")))))
        PlayableListManager.getInstance(app).setPrograms(
            listOf(Program("content", "600", always, 1, "p1", listOf(ProgramContent(items)), "2099-12-31", "2000-01-01")))
    }

    /**
     * starts() assumes playable index i is logged as content_id i + 1, which fits the content ids
     * 1 and 2 given in setPrograms.
     */
    private fun starts(index: Int) = runBlocking { AppDatabase.getDatabase(app).playbackLogDao().getAllLogsForUpload() }
        .filter { it.content_id == index + 1 }.map { it.play_at!! }

    @Test
    fun masterBroadcastsTheStartOfThePlayableItPlaysAndStartsItOnce() {
        startInZone(master = true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        var received: Pair<Int, Long>? = null
        // received keeps the last playable start heard on ZONE as an (index, startAt) pair.
        val slave = UdpMulticastClient(zoneId = "$ZONE", onTimeSynced = { _, _ -> }, onNextPlayableStartReceived = {},
            onPlayableStartReceived = { _, index, startAt -> received = index to startAt })
        assertTrue(slave.start())
        try {
            assertTrue(AppTestHost.runUntil { slave.isTimeSynced() })
            // Millisecond and nanosecond synchronized time must agree within 20 ms.
            assertEquals(slave.getSynchronizedTime().toDouble(), slave.getSynchronizedTimeNano() / 1e6, 20.0)
            // Programs are set only after the client is synced, so the master's start broadcast
            // cannot arrive before the client can receive it.
            setPrograms()
            // A start counts if logged no more than 500 ms before the broadcast time. The wait
            // allows up to 10 s.
            assertTrue(AppTestHost.runUntil(10_000) { received?.let { (i, at) -> starts(i).any { it >= at - 500 } } == true })
            val (index, startAt) = received!!
            // Exactly one log row for that content means the master started the item once.
            assertEquals(1, starts(index).size)
            // The logged start must fall within 300 ms of the time the master broadcast.
            assertEquals(startAt.toDouble(), starts(index).single().toDouble(), 300.0)
        } finally {
            // Stopping in finally releases the multicast socket even when an assertion fails.
            slave.stop()
        }
    }

    @Test
    fun slavePlaysTheIndexTheMasterStartsAtTheMastersTime() {
        startInZone(master = false)
        setPrograms()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val zone = ZoneSyncManager.getInstance(app)
        assertTrue(AppTestHost.runUntil { zone.isSynchronizationActive() })
        val masterAhead = 5_000L
        // The test master reports a clock 5 s ahead of this machine.
        val master = UdpMulticastServer(onTimeSyncRequest = { System.currentTimeMillis() + masterAhead })
        assertTrue(master.start())
        try {
            master.broadcastTimeSync("$ZONE")
            assertTrue(AppTestHost.runUntil { zone.isTimeSynced() })
            // The broadcast start is localStart + 5000 on the master's clock. A slave that applied
            // the 5 s offset converts it back to localStart, 1.5 s from now.
            val localStart = System.currentTimeMillis() + 1_500
            master.broadcastPlayableStart("$ZONE", PlayableListManager.getInstance(app).getMainDisplayPlayables()[1].id, 1, localStart + masterAhead)
            assertTrue(AppTestHost.runUntil(10_000) { starts(1).any { it >= localStart - 300 } })
            // max() takes the latest start of index 1, which must be the one placed at localStart,
            // within 300 ms.
            assertEquals(localStart.toDouble(), starts(1).max().toDouble(), 300.0)
        } finally {
            master.stop()
        }
    }

    @Test
    fun aStartWaitingForTheGroupOpensOneClientAndCleanupCancelsIt() {
        lateinit var discarded: ZoneSyncManager
        lateinit var zone: ZoneSyncManager
        startInZone(master = false) {
            // Before the group exists, one manager is started and then discarded by cleanup. A
            // second manager is started twice.
            discarded = ZoneSyncManager.getInstance(app).apply { start() }
            ZoneSyncManager.cleanup()
            zone = ZoneSyncManager.getInstance(app).apply { start(); start() }
        }
        val synced = AtomicInteger()
        zone.onTimeSynced = { _, _ -> synced.incrementAndGet() }
        assertTrue(AppTestHost.runUntil { zone.isSynchronizationActive() })
        val master = UdpMulticastServer(onTimeSyncRequest = { System.currentTimeMillis() })
        assertTrue(master.start())
        try {
            master.broadcastTimeSync("$ZONE")
            assertTrue(AppTestHost.runUntil { synced.get() > 0 })
            // This always-false condition just waits 500 ms, so a late second time-sync callback
            // would raise the count.
            AppTestHost.runUntil(500) { false }
            // A count of 1 after the wait shows that the two start() calls opened one client.
            assertEquals(1, synced.get())
            // The discarded manager must have no active sync after cleanup.
            assertFalse(discarded.isSynchronizationActive())
        } finally {
            master.stop()
        }
    }
}
