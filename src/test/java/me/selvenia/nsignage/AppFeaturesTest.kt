/*
 * Runs the app end to end under Robolectric against a CMS that AppTestHost starts once for the
 * class, and app state is reset before each test. Tests steer the server through
 * AppTestHost.control and emit. They poll app state with runUntil, which returns whether its
 * condition became true within the time given, and check the requests the server recorded. Screens
 * are built with Robolectric.buildActivity and views are found by id. The dual-device tests share
 * dualDevice, which sets up a paired device with a second display and a two-image program.
 */
package me.selvenia.nsignage

import android.app.Presentation
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.runBlocking
import me.selvenia.nsignage.database.AppDatabase
import me.selvenia.nsignage.manager.connection.ConnectionStatus
import me.selvenia.nsignage.manager.content.ProgramScheduleManager
import me.selvenia.nsignage.manager.content.TemplateLayoutRenderer
import me.selvenia.nsignage.manager.device.DevicePairingManager
import me.selvenia.nsignage.manager.network.NetworkManager
import me.selvenia.nsignage.manager.time.NtpClock
import me.selvenia.nsignage.manager.time.NtpClockState
import me.selvenia.nsignage.model.data.ContentItem
import me.selvenia.nsignage.model.data.DayTime
import me.selvenia.nsignage.model.data.ElementPosition
import me.selvenia.nsignage.model.data.Program
import me.selvenia.nsignage.model.data.ProgramContent
import me.selvenia.nsignage.model.data.ProgramSettings
import me.selvenia.nsignage.model.data.TemplateElement
import me.selvenia.nsignage.model.data.TemplateLayout
import me.selvenia.nsignage.model.data.TimeRange
import me.selvenia.nsignage.view.ConnectionStatusIndicator
import me.selvenia.nsignage.view.InitialLoadingActivity
import me.selvenia.nsignage.view.MainActivity
import me.selvenia.nsignage.view.SecondaryDisplayPresentation
import me.selvenia.nsignage.view.UpdateActivity
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLog

/** J3 pairing, J6 second display, J7 schedule, J18 update screen, J19 time sync, J22 network state and J23 images, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppFeaturesTest {
    /**
     * The server is started once before all tests and stopped after the last one; freshStart
     * resets the app before each test.
     */
    companion object {
        @JvmStatic @BeforeClass fun cms() = AppTestHost.startCms()
        @JvmStatic @AfterClass fun stop() = AppTestHost.stopCms()
    }

    @Before fun fresh() = AppTestHost.freshStart()

    /**
     * setup() takes the activity through create, start and resume and returns it.
     */
    private fun loadingScreen() = Robolectric.buildActivity(InitialLoadingActivity::class.java).setup().get()

    @Test
    fun unpairedDeviceShowsItsCodeResendsItAndSavesTheCheckOncePaired() {
        val app = AppTestHost.startApp()
        ShadowDisplayManager.addDisplay("w1280dp-h720dp") // the pairing request reports a dual device
        val code = loadingScreen().findViewById<TextView>(R.id.pairingCodeTextView)!!
        // The screen shows the pairing code once it is six characters long.
        assertTrue(AppTestHost.runUntil { code.text.length == 6 })
        // Polls for up to 25 s for the resend; the pair_code in the recorded body must equal the
        // code on screen.
        assertTrue(AppTestHost.runUntil(25_000) { AppTestHost.requests("/device/repairing-request").length() > 0 })
        assertEquals(code.text.toString(), AppTestHost.requests("/device/repairing-request").getJSONObject(0).getJSONObject("body").getString("pair_code"))

        // The device record marks the serial as paired, in separate mode, with zone 3 and a
        // one-entry device group, which the checks below expect to see saved.
        val group = JSONObject().put("zone_id", 3).put("device_id", 1).put("status", "ON").put("isVideoWallZone", "N")
        AppTestHost.control("devices", JSONObject().put("serial_no", AppTestHost.SERIAL).put("paired", true).put("display_type", "separate")
            .put("zone", JSONObject().put("zone_id", 3).put("device_group", JSONArray().put(group))))

        val prefs = app.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
        // Waits for the program list request and the saved display type.
        assertTrue(AppTestHost.runUntil(25_000) { AppTestHost.requests("/program/list/v3").length() > 0 })
        assertTrue(AppTestHost.runUntil { prefs.getString("display_type", null) == "separate" })
        // The device_type saved is dual because a second display was added before the loading
        // screen was built.
        assertEquals("dual", prefs.getString("device_type", null))
        assertEquals(3, DevicePairingManager.getInstance(app).getDeviceGroup()!!.single().zone_id)
    }

    @Test
    fun aDeviceCheckAnsweredFailedShowsTheError() {
        // The down control with mode 503 makes the device check fail, and the status line must
        // then start with "Error:".
        AppTestHost.control("down", JSONObject().put("mode", "503"))
        try {
            AppTestHost.startApp()
            val status = loadingScreen().findViewById<TextView>(R.id.statusMessageTextView)!!
            assertTrue(AppTestHost.runUntil { status.text.startsWith("Error:") })
        } finally {
            // Restored in finally so a failed assertion does not leave the shared server down for
            // later tests.
            AppTestHost.control("up", JSONObject())
        }
    }

    @Test
    fun cmsReadyAndTheIndicatorFollowTheServerGoingDownAndUp() {
        AppTestHost.control("down", JSONObject())
        try {
            val app = AppTestHost.startApp()
            val network = NetworkManager.getInstance(app)
            val indicator = loadingScreen().findViewById<ConnectionStatusIndicator>(R.id.connectionStatusIndicator)!!
            // Only LaunchRecoveryController's retry re-evaluates reachability while the server is down.
            assertTrue(AppTestHost.runUntil { indicator.status == ConnectionStatus.YELLOW })
            assertTrue(!network.isCmsReady())

            AppTestHost.control("up", JSONObject())
            // Allows up to 20 s for the CMS to be ready and the dot to be green together.
            assertTrue(AppTestHost.runUntil(20_000) { network.isCmsReady() && indicator.status == ConnectionStatus.GREEN })
            // The server goes down again once the app's socket is back, so that it sees the socket drop.
            assertTrue(AppTestHost.runUntil { AppTestHost.state().getJSONArray("registered").toString().contains(AppTestHost.SERIAL) })
            AppTestHost.control("down", JSONObject())
            // The socket drop shows as isCmsReady becoming false.
            assertTrue(AppTestHost.runUntil { !network.isCmsReady() })

            // With no active network and a fresh reachability check, the dot turns red, while a
            // server that is only down gave yellow.
            shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
            network.refreshReachability("test")
            assertTrue(AppTestHost.runUntil { indicator.status == ConnectionStatus.RED })
        } finally {
            AppTestHost.control("up", JSONObject())
        }
    }

    @Test
    fun socketPairingStartsTheTimeSyncThatSetsTheClock() {
        val app = AppTestHost.startApp()
        // The server clock runs 5000 ms ahead. After the sync, nowMs must be 5000 ms ahead of
        // system time, within 500 ms either way, so 4500 to 5500 passes.
        AppTestHost.control("clock", JSONObject().put("offset_ms", 5000))
        try {
            // The pairing-success socket event starts the time sync here.
            AppTestHost.emit("notify.pairing.success")
            val clock = NtpClock.getInstance(app)
            assertTrue(AppTestHost.runUntil(20_000) { clock.isValid() && clock.clockState() == NtpClockState.SYNCED })
            assertEquals(5000.0, (clock.nowMs() - System.currentTimeMillis()).toDouble(), 500.0)
        } finally {
            AppTestHost.control("clock", JSONObject().put("offset_ms", 0))
        }
    }

    @Test
    fun programScheduleStartsPlaybackWhenItBeginsAndReturnsToLoadingWhenItEnds() {
        val app = AppTestHost.startApp(paired = true)
        val item = ContentItem(1, 1, 0, "5", "c1.png", "", "image/png", "a".repeat(64), "sha256", "content")
        // Days 0 to 6 and 00:00 to 23:59 cover every day, so only the end date decides whether the
        // program runs.
        val always = ProgramSettings(listOf(DayTime((0..6).toList(), listOf(TimeRange(to = "23:59", from = "00:00")))))
        // program(end) changes only the end date; the other arguments stay the same for both
        // calls.
        fun program(end: String) = Program("program", "1", always, 1, "p1", listOf(ProgramContent(listOf(item))), end, "2000-01-01")
        val schedule = ProgramScheduleManager.getInstance(app)

        // An end date far in the future starts MainActivity; an end date already past returns to
        // InitialLoadingActivity and sets programs_expired.
        schedule.startScheduleMonitoring(listOf(program("2099-12-31")))
        assertNotNull(AppTestHost.started(app, MainActivity::class.java))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        schedule.startScheduleMonitoring(listOf(program("2000-01-02")))
        assertNotNull(AppTestHost.started(app, InitialLoadingActivity::class.java))
        assertTrue(app.getSharedPreferences("device_prefs", Context.MODE_PRIVATE).getBoolean("programs_expired", false))
    }

    @Test
    fun separateModeOnADualDeviceShowsThePresentationOnTheSecondDisplay() {
        val app = dualDevice("separate")
        // Separate mode must show a SecondaryDisplayPresentation dialog within 20 s.
        assertTrue(AppTestHost.runUntil(20_000) { (ShadowDialog.getLatestDialog() as? SecondaryDisplayPresentation)?.isShowing == true })
        // Main is not created here: a completed playback log is one that the presentation ended.
        val logs = AppDatabase.getDatabase(app).playbackLogDao()
        assertTrue(AppTestHost.runUntil(20_000) { runBlocking { logs.getCompletedLogCount() } > 0 })
        // Its playback start reaches the time sync, which then syncs at the playing period.
        assertTrue(AppTestHost.runUntil(10_000) { ShadowLog.getLogsForTag("NtpSyncManager").any { it.msg.contains("reason=playback_started") } })
    }

    @Test
    fun mirrorModeOnADualDevicePlaysOnOneScreen() {
        // Mirror mode starts MainActivity and shows no dialog at all.
        assertNotNull(AppTestHost.started(dualDevice("mirror"), MainActivity::class.java))
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    /** Starts a paired dual device in [displayType] mode with a program of two images, and shows its loading screen. */
    private fun dualDevice(displayType: String): NSignageApplication {
        val app = AppTestHost.startApp(paired = true)
        ShadowDisplayManager.addDisplay("w1280dp-h720dp")
        // The device record sets display_type to the mode under test and device_type to dual.
        AppTestHost.control("devices", JSONObject().put("serial_no", AppTestHost.SERIAL).put("display_type", displayType)
            .put("device_info", JSONObject().put("device_type", "dual")))
        // The program served has two images, d1.png and d2.png.
        AppTestHost.servePrograms("d1.png", "d2.png")
        // Building the loading screen starts the flow that reads the device record and the
        // programs.
        loadingScreen()
        return app
    }

    @Test
    fun updateScreenDownloadsAnApkSignedLikeTheAppAndHasThePlatformInstallIt() {
        val app = AppTestHost.startApp(paired = true)
        val (apk, cert) = AppTestHost.releaseApk()
        // The package manager is made to report the APK's signing certificate as the app's own, so
        // the signature check should pass.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(cert.encoded))
        // The APK is uploaded as base64, and the returned url is handed to UpdateActivity as
        // update_url.
        val url = AppTestHost.control("media", JSONObject().put("name", "s.apk").put("base64", Base64.getEncoder().encodeToString(apk))).getString("url")
        val status = Robolectric.buildActivity(UpdateActivity::class.java, Intent().putExtra("update_url", url))
            .setup().get().findViewById<TextView>(R.id.updateStatusText)!!
        assertTrue(AppTestHost.runUntil { AppTestHost.platform.installed.isNotEmpty() })
        // The screen reports success 10 s after its install call returns: the looper's clock is moved on until it does.
        assertTrue(AppTestHost.runUntil {
            // Each poll moves the main looper's clock 10 s forward before the status text is
            // checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            status.text.toString() == "Installation completed successfully!"
        })
    }

    @Test
    fun updateScreenDownloadsTheApkAndRefusesOneNotSignedLikeTheApp() {
        AppTestHost.startApp(paired = true)
        // A 300000-byte file is served as u.apk; the screen must report a signature mismatch after
        // exactly one request for it.
        val apk = AppTestHost.control("media", JSONObject().put("name", "u.apk").put("size", 300_000))
        val status = Robolectric.buildActivity(UpdateActivity::class.java, Intent().putExtra("update_url", apk.getString("url")))
            .setup().get().findViewById<TextView>(R.id.updateStatusText)!!
        assertTrue(AppTestHost.runUntil { status.text.startsWith("Installation failed") })
        assertEquals("Installation failed: package signature mismatch", status.text.toString())
        // A single recorded request shows the refused APK was not downloaded again.
        assertEquals(1, AppTestHost.requests("/media/u.apk").length())
    }

    @Test
    fun updateScreenShowsAFailedDownload() {
        AppTestHost.startApp(paired = true)
        // A URL with no file on the server must give the text "Update failed: HTTP 404".
        val status = Robolectric.buildActivity(UpdateActivity::class.java, Intent().putExtra("update_url", BuildConfig.API_BASE_URL + "/media/none.apk"))
            .setup().get().findViewById<TextView>(R.id.updateStatusText)!!
        assertTrue(AppTestHost.runUntil { status.text.toString() == "Update failed: HTTP 404" })
    }

    @Test
    fun templateImageIsLoadedByGlideThroughTheAppsOkHttpClient() {
        val app = AppTestHost.startApp(paired = true)
        // The media control with a png object serves an image at the returned url.
        val url = AppTestHost.control("media", JSONObject().put("name", "g1.png").put("png", JSONObject())).getString("url")
        val container = FrameLayout(app)
        val element = TemplateElement(1, url, "image/png", "g1.png", position = ElementPosition(0f, 0f, 50f, 50f), duration = 5)
        TemplateLayoutRenderer.getInstance(app).renderTemplateLayout(container, TemplateLayout(1, listOf(element), 5))
        // The layout's root group is the container's first child, and the image is that group's
        // first child.
        val image = (container.getChildAt(0) as ViewGroup).getChildAt(0) as ImageView

        assertTrue(AppTestHost.runUntil { image.drawable != null })
        val request = AppTestHost.requests("/media/g1.png").getJSONObject(0)
        // A user-agent starting with okhttp on the recorded request shows that the image came
        // through the app's OkHttp client.
        assertTrue(request.getJSONObject("headers").getString("user-agent").startsWith("okhttp"))

        // On a second display of another size, the percentages are of that display's size.
        val display = app.getSystemService(DisplayManager::class.java)!!.getDisplay(ShadowDisplayManager.addDisplay("w1280dp-h720dp"))
        val screen = FrameLayout(Presentation(app, display).context)
        TemplateLayoutRenderer.getSecondaryInstance(app).renderTemplateLayout(screen, TemplateLayout(1, listOf(element), 5))
        val size = Point().also { display.getRealSize(it) }
        // A 50% width on that display is half its real width, e.g. 640 for a real width of 1280.
        assertEquals(size.x / 2, (screen.getChildAt(0) as ViewGroup).getChildAt(0).layoutParams.width)
    }

    @Test
    fun templateVideosStartWhenOneFailsToPrepare() {
        val app = AppTestHost.startApp(paired = true)
        val dir = File(app.cacheDir, "downloaded_videos").apply { mkdirs() }
        val elements = listOf("ok.mp4", "bad.mp4").mapIndexed { i, name ->
            val sum = MessageDigest.getInstance("SHA-256").digest(File(dir, name).apply { writeText(name) }.readBytes())
            TemplateElement(i + 1, "", "video/mp4", name, sum.joinToString("") { "%02x".format(it) }, "sha256", ElementPosition(0f, 0f, 50f, 50f), 5)
        }
        val container = FrameLayout(app)
        val renderer = TemplateLayoutRenderer.getInstance(app)
        renderer.renderTemplateLayout(container, TemplateLayout(1, elements, 5))
        renderer.startAllVideos()
        // Each element has its own group under the layout's root group, and the VideoView is the
        // first child of that group.
        val (ok, bad) = (0..1).map { ((container.getChildAt(0) as ViewGroup).getChildAt(it) as ViewGroup).getChildAt(0) as VideoView }
        // Waits until the failing view has been given a path, i.e. it has been asked to load.
        assertTrue(AppTestHost.runUntil { shadowOf(bad).videoPath != null })

        // The bad video errors before the good one prepares; the prepared one must still be
        // playing.
        shadowOf(bad).onErrorListener.onError(MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        shadowOf(ok).onPreparedListener.onPrepared(MediaPlayer())
        assertTrue(ok.isPlaying)
    }
}

