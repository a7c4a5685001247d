package me.selvenia.nsignage

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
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

/** J3 pairing, J6 second display, J7 schedule, J18 update screen, J19 time sync, J22 network state and J23 images, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppFeaturesTest {
    companion object {
        @JvmStatic @BeforeClass fun cms() = AppTestHost.startCms()
        @JvmStatic @AfterClass fun stop() = AppTestHost.stopCms()
    }

    @Before fun fresh() = AppFeatures.freshApp()

    private fun loadingScreen() = Robolectric.buildActivity(InitialLoadingActivity::class.java).setup().get()

    @Test
    fun unpairedDeviceShowsItsCodeResendsItAndSavesTheCheckOncePaired() {
        val app = AppTestHost.startApp()
        ShadowDisplayManager.addDisplay("w1280dp-h720dp") // the pairing request reports a dual device
        val code = loadingScreen().findViewById<TextView>(R.id.pairingCodeTextView)!!
        assertTrue(AppTestHost.runUntil { code.text.length == 6 })
        assertTrue(AppTestHost.runUntil(25_000) { AppTestHost.requests("/device/repairing-request").length() > 0 })
        assertEquals(code.text.toString(), AppTestHost.requests("/device/repairing-request").getJSONObject(0).getJSONObject("body").getString("pair_code"))

        val group = JSONObject().put("zone_id", 3).put("device_id", 1).put("status", "ON").put("isVideoWallZone", "N")
        AppTestHost.control("devices", JSONObject().put("serial_no", AppTestHost.SERIAL).put("paired", true).put("display_type", "separate")
            .put("zone", JSONObject().put("zone_id", 3).put("device_group", JSONArray().put(group))))

        val prefs = app.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
        assertTrue(AppTestHost.runUntil(25_000) { AppTestHost.requests("/program/list/v3").length() > 0 })
        assertTrue(AppTestHost.runUntil { prefs.getString("display_type", null) == "separate" })
        assertEquals("dual", prefs.getString("device_type", null))
        assertEquals(3, DevicePairingManager.getInstance(app).getDeviceGroup()!!.single().zone_id)
    }

    @Test
    fun aDeviceCheckAnsweredFailedShowsTheError() {
        AppTestHost.control("down", JSONObject().put("mode", "503"))
        try {
            AppTestHost.startApp()
            val status = loadingScreen().findViewById<TextView>(R.id.statusMessageTextView)!!
            assertTrue(AppTestHost.runUntil { status.text.startsWith("Error:") })
        } finally {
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
            assertTrue(AppTestHost.runUntil(20_000) { network.isCmsReady() && indicator.status == ConnectionStatus.GREEN })
            AppTestHost.control("down", JSONObject())
            assertTrue(AppTestHost.runUntil { !network.isCmsReady() })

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
        AppTestHost.control("clock", JSONObject().put("offset_ms", 5000))
        try {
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
        val always = ProgramSettings(listOf(DayTime((0..6).toList(), listOf(TimeRange(to = "23:59", from = "00:00")))))
        fun program(end: String) = Program("program", "1", always, 1, "p1", listOf(ProgramContent(listOf(item))), end, "2000-01-01")
        val schedule = ProgramScheduleManager.getInstance(app)

        schedule.startScheduleMonitoring(listOf(program("2099-12-31")))
        assertTrue(AppFeatures.started(app, MainActivity::class.java))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        schedule.startScheduleMonitoring(listOf(program("2000-01-02")))
        assertTrue(AppFeatures.started(app, InitialLoadingActivity::class.java))
        assertTrue(app.getSharedPreferences("device_prefs", Context.MODE_PRIVATE).getBoolean("programs_expired", false))
    }

    @Test
    fun separateModeOnADualDeviceShowsThePresentationOnTheSecondDisplay() {
        AppTestHost.startApp(paired = true)
        ShadowDisplayManager.addDisplay("w1280dp-h720dp")
        AppTestHost.control("devices", JSONObject().put("serial_no", AppTestHost.SERIAL).put("display_type", "separate")
            .put("device_info", JSONObject().put("device_type", "dual")))
        AppTestHost.control("media", JSONObject().put("name", "d1.png").put("png", JSONObject()))
        fun content(id: Int) = JSONArray().put(JSONObject().put("content_id", id).put("position", 0).put("duration", "5")
            .put("file_name", "d1.png").put("media_type", "image/png"))
        val days = JSONArray().put(JSONObject().put("days", JSONArray((0..6).toList()))
            .put("times", JSONArray().put(JSONObject().put("from", "00:00").put("to", "23:59"))))
        val program = JSONObject().put("type", "content").put("program_id", 1).put("name", "p1").put("interval", "1")
            .put("schedule", JSONObject().put("daytimes", days).put("start_date", "2000-01-01").put("end_date", "2099-12-31"))
            .put("contents_list", JSONArray().put(content(1)).put(content(2)))
        AppTestHost.control("programs", JSONObject().put("serial_no", AppTestHost.SERIAL).put("programs", JSONArray().put(program)))

        loadingScreen()
        assertTrue(AppTestHost.runUntil(20_000) { (ShadowDialog.getLatestDialog() as? SecondaryDisplayPresentation)?.isShowing == true })
    }

    @Test
    fun updateScreenDownloadsTheApkAndRefusesOneNotSignedLikeTheApp() {
        AppTestHost.startApp(paired = true)
        val apk = AppTestHost.control("media", JSONObject().put("name", "u.apk").put("size", 300_000))
        val status = Robolectric.buildActivity(UpdateActivity::class.java, Intent().putExtra("update_url", apk.getString("url")))
            .setup().get().findViewById<TextView>(R.id.updateStatusText)!!
        assertTrue(AppTestHost.runUntil { status.text.startsWith("Installation failed") })
        assertEquals("Installation failed: package signature mismatch", status.text.toString())
        assertEquals(1, AppTestHost.requests("/media/u.apk").length())
    }

    @Test
    fun updateScreenShowsAFailedDownload() {
        AppTestHost.startApp(paired = true)
        val status = Robolectric.buildActivity(UpdateActivity::class.java, Intent().putExtra("update_url", BuildConfig.API_BASE_URL + "/media/none.apk"))
            .setup().get().findViewById<TextView>(R.id.updateStatusText)!!
        assertTrue(AppTestHost.runUntil { status.text.toString() == "Update failed: HTTP 404" })
    }

    @Test
    fun templateImageIsLoadedByGlideThroughTheAppsOkHttpClient() {
        val app = AppTestHost.startApp(paired = true)
        val url = AppTestHost.control("media", JSONObject().put("name", "g1.png").put("png", JSONObject())).getString("url")
        val container = FrameLayout(app)
        val element = TemplateElement(1, url, "image/png", "g1.png", position = ElementPosition(0f, 0f, 50f, 50f), duration = 5)
        TemplateLayoutRenderer.getInstance(app).renderTemplateLayout(container, TemplateLayout(1, listOf(element), 5))
        val image = (container.getChildAt(0) as ViewGroup).getChildAt(0) as ImageView

        assertTrue(AppTestHost.runUntil { image.drawable != null })
        val request = AppTestHost.requests("/media/g1.png").getJSONObject(0)
        assertTrue(request.getJSONObject("headers").getString("user-agent").startsWith("okhttp"))
    }
}

/** Helpers for the app-level feature tests. */
object AppFeatures {
    /** Waits until the app starts an activity of [cls]. */
    fun started(app: NSignageApplication, cls: Class<*>) = AppTestHost.runUntil {
        generateSequence { shadowOf(app).nextStartedActivity }.any { it.component?.className == cls.name }
    }

    /**
     * The sandbox keeps static state between tests: ends the previous test's app as the system does
     * (onTerminate) and drops the app's singletons, so the next startApp() builds them afresh.
     */
    fun freshApp() {
        runCatching { NSignageApplication.getInstance().onTerminate() }
        runCatching { NetworkManager.cleanup() }
        val loader = NSignageApplication::class.java.classLoader
        val root = System.getProperty("java.class.path").split(java.io.File.pathSeparator).map { java.io.File(it) }
            .first { java.io.File(it, "me/selvenia/nsignage/NSignageApplication.class").exists() }
        java.io.File(root, "me/selvenia/nsignage").walk().filter { it.name.endsWith(".class") }.forEach { f ->
            val name = f.relativeTo(root).path.removeSuffix(".class").replace(java.io.File.separatorChar, '.')
            if (name == NSignageApplication::class.java.name) return@forEach
            runCatching {
                Class.forName(name, false, loader).declaredFields.filter {
                    java.lang.reflect.Modifier.isStatic(it.modifiers) && !java.lang.reflect.Modifier.isFinal(it.modifiers) &&
                        it.name.lowercase().let { n -> n == "instance" || n.endsWith("instance") }
                }.forEach { it.isAccessible = true; it.set(null, null) }
            }
        }
        okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(BuildConfig.API_BASE_URL + "/_control/requests").delete().build())
            .execute().close()
    }
}
