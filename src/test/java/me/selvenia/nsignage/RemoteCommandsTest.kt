/*
 * Sends each CMS command to a started app and checks its effect. Most tests begin with paired(),
 * which starts a paired device, runs the start-up device check and waits until NetworkManager
 * reports the CMS reachable. AppTestHost.emit has the CMS push an event over Socket.IO and returns
 * the message it sent. The command_id or job_id read from that message is then matched against the
 * requests the CMS records later. Effects are polled with runUntil in those requests, in
 * SharedPreferences, in the platform service's schedules and counters, or in views.
 */
package me.selvenia.nsignage

import android.content.Context
import android.media.AudioManager
import android.view.View
import android.widget.TextView
import java.net.URL
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.GZIPInputStream
import com.obvetia.display.system.ScheduleType
import com.obvetia.display.system.Version
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import me.selvenia.nsignage.manager.content.PlayableListManager
import me.selvenia.nsignage.manager.device.DevicePairingManager
import me.selvenia.nsignage.manager.device.PendingCommandCallbackStore
import me.selvenia.nsignage.manager.network.NetworkManager
import me.selvenia.nsignage.manager.update.LauncherAndroidReleaseRunner
import me.selvenia.nsignage.view.InitialLoadingActivity
import me.selvenia.nsignage.view.LauncherAndroidReleaseActivity
import me.selvenia.nsignage.view.MainActivity
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowStatFs

/** J3, J8 to J17: each command sent by the CMS stand-in to the started app, read back at the stand-in. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class RemoteCommandsTest {
    companion object {
        @JvmStatic @BeforeClass fun cms() = AppTestHost.startCms()
        @JvmStatic @AfterClass fun stop() = AppTestHost.stopCms()
    }

    @Before fun fresh() = AppTestHost.freshStart()

    /**
     * Reads the app's private "device_prefs" file, where the tests look up the keys "status" and
     * "display_off_sleep_mode".
     */
    private fun prefs(app: NSignageApplication) = app.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)

    /** Starts a paired device and runs the device check the loading screen runs at start. */
    private fun paired(): NSignageApplication {
        val app = AppTestHost.startApp(paired = true)
        // Starts the same device-status check the loading screen runs; the first /device/check
        // request shows that it ran.
        DevicePairingManager.getInstance(app).requestHandleDeviceStatus(app)
        assertTrue(AppTestHost.runUntil { AppTestHost.requests("/device/check").length() > 0 })
        return ready(app)
    }

    /** Waits, as the app's start does, until the app finds the CMS reachable. */
    private fun ready(app: NSignageApplication) = app.also { assertTrue(AppTestHost.runUntil { NetworkManager.getInstance(it).isCmsReady() }) }

    /** Emits [event] and waits for the stand-in to record a request to [path] carrying the command's [key]. */
    private fun sendAndAwait(event: String, path: String, data: JSONObject = JSONObject(), key: String = "command_id"): JSONObject {
        // The id is generated by the CMS for the emitted message, so the app's later request is
        // matched by that value under [key].
        val id = AppTestHost.emit(event, data).getJSONObject("message").getJSONObject("data").getString(key)
        var hit: JSONObject? = null
        // Polls for up to 30 s; hit stays null on timeout and is then turned into an assertion
        // failure naming the path and event.
        AppTestHost.runUntil(30_000) { hit = find(path) { it.optString(key) == id }; hit != null }
        return hit ?: throw AssertionError("no $path for $event")
    }

    private fun find(path: String, match: (JSONObject) -> Boolean): JSONObject? {
        val all = AppTestHost.requests(path)
        // Recorded requests without a body are skipped; lastOrNull returns the newest match, so
        // after retries the last attempt is the one checked.
        return (0 until all.length()).map { all.getJSONObject(it) }.mapNotNull { it.optJSONObject("body") }.lastOrNull(match)
    }

    /**
     * Used for commands that answer on /device/command-callback, matched by command_id.
     */
    private fun callback(event: String, data: JSONObject = JSONObject()) = sendAndAwait(event, "/device/command-callback", data)

    /**
     * The types of the schedules the app has currently placed with the platform service, read back
     * from the test's platform service.
     */
    private fun schedules() = AppTestHost.platform.getSchedules(Version.get()).map { it.type }

    @Test
    fun pairingSuccessSavesPairedSendsSnapshotAndStartsContent() {
        // Starts unpaired; pairing comes only from the emitted success event.
        val app = ready(AppTestHost.startApp())
        val screen = Robolectric.buildActivity(InitialLoadingActivity::class.java).setup().get()
        val name = AppTestHost.emit("notify.pairing.success").getJSONObject("message").getJSONObject("data").getString("device_name")
        // Exactly one command ack is expected for the pairing event.
        assertTrue(AppTestHost.runUntil { AppTestHost.requests("/device/command-ack").length() == 1 })

        assertTrue(AppTestHost.runUntil { prefs(app).getString("status", "") == "PAIRED" })
        assertTrue(AppTestHost.runUntil { AppTestHost.requests("/program/list/v3").length() > 0 })
        assertTrue(AppTestHost.runUntil { find("/device/snapshot") { it.optString("serial_no") == AppTestHost.SERIAL } != null })
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "PAIRING_SUCCESS" })
        // After pairing, the pairing-code view shows the device name the CMS sent in the event.
        assertTrue(AppTestHost.runUntil { screen.findViewById<TextView>(R.id.pairingCodeTextView)!!.text == name })
    }

    @Test
    fun contentChangeOnTheLoadingScreenReloadsThePrograms() {
        val app = paired()
        Robolectric.buildActivity(InitialLoadingActivity::class.java).setup()
        // The reaction to a contents change depends on the current screen; here the loading screen
        // must fetch the program list again.
        assertTrue(AppTestHost.runUntil { app.isOnInitialLoadingScreen() })
        // Counting first means only a request made after the event can satisfy the check.
        val before = AppTestHost.requests("/program/list/v3").length()

        AppTestHost.emit("notify.contents.change")
        assertTrue(AppTestHost.runUntil { AppTestHost.requests("/program/list/v3").length() > before })
    }

    @Test
    fun contentChangeOnMainUpdatesItsPlayablesInTheBackground() {
        AppTestHost.servePrograms("m1.png")
        val app = paired()
        Robolectric.buildActivity(InitialLoadingActivity::class.java).setup()
        assertNotNull(AppTestHost.started(app, MainActivity::class.java))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The served image changes before the event, so a reload can be seen as the playable's
        // file name changing to m2.png.
        AppTestHost.servePrograms("m2.png")

        AppTestHost.emit("notify.contents.change")
        val playables = PlayableListManager.getInstance(app)
        assertTrue(AppTestHost.runUntil { playables.getMainDisplayPlayables().singleOrNull()?.contentItem?.file_name == "m2.png" })
        // The update finishes in place: the flag clears, the progress bar is hidden and Main stays
        // the current activity.
        assertTrue(AppTestHost.runUntil { !app.isContentUpdating() && main.findViewById<View>(R.id.contentUpdateProgressBar)!!.visibility == View.GONE })
        assertTrue(app.isMainActivityCurrent())
    }

    @Test
    fun prefetchAcksDownloadsAndCallsBack() {
        paired()
        // Prefetch jobs use job_id; the ack must already be recorded once the callback has
        // arrived.
        val body = sendAndAwait("program.content.prefetch", "/release/job/callback", key = "job_id")
        assertNotNull(find("/release/job/ack") { it.optString("job_id") == body.getString("job_id") })
    }

    @Test
    fun prefetchCallbackHeldWhileTheCmsIsDownIsFlushedWhenItIsBack() {
        paired()
        val jobId = AppTestHost.emit("program.content.prefetch").getJSONObject("message").getJSONObject("data").getString("job_id")
        // While the CMS is down, 20 s pass with no callback; after up, the held callback must
        // arrive within 30 s.
        AppTestHost.control("down", JSONObject())
        AppTestHost.runUntil(20_000) { false }
        assertNull(find("/release/job/callback") { it.optString("job_id") == jobId })

        AppTestHost.control("up", JSONObject())
        assertTrue(AppTestHost.runUntil(30_000) { find("/release/job/callback") { it.optString("job_id") == jobId } != null })
    }

    @Test
    fun volumeIsSetAndCalledBack() {
        val app = paired()
        // A volume of 100 must set STREAM_MUSIC to its maximum, as the assertion below checks.
        val body = callback("request.volume.change", JSONObject().put("volume", 100))

        assertEquals("SUCCESS", body.getString("result_status"))
        val audio = app.getSystemService(AudioManager::class.java)!!
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun volumeWithoutCommandIdIsSetWithoutCallback() {
        val app = paired()
        val audio = app.getSystemService(AudioManager::class.java)!!
        // JSONObject.NULL keeps the command_id key present but null, the case that must skip the
        // callback.
        AppTestHost.emit("request.volume.change", JSONObject().put("volume", 100).put("command_id", JSONObject.NULL))

        assertTrue(AppTestHost.runUntil { audio.getStreamVolume(AudioManager.STREAM_MUSIC) == audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) })
        // Gives any callback two seconds to arrive before asserting that none was sent.
        AppTestHost.runUntil(2_000) { false }
        assertEquals(0, AppTestHost.requests("/device/command-callback").length())
    }

    @Test
    fun displayOffSchedulesOffAndShowsTheLoadingScreenThenOnWakesIt() {
        val app = paired()
        AppTestHost.emit("request.display.off")
        // Display off adds a DEFAULT_DISPLAY_OFF schedule, returns to the loading screen and sets
        // the sleep-mode flag; display on reverses the schedule and the flag.
        assertTrue(AppTestHost.runUntil { ScheduleType.DEFAULT_DISPLAY_OFF in schedules() })
        assertNotNull(AppTestHost.started(app, InitialLoadingActivity::class.java))
        assertTrue(prefs(app).getBoolean("display_off_sleep_mode", false))

        AppTestHost.emit("request.display.on")
        assertTrue(AppTestHost.runUntil { ScheduleType.DEFAULT_DISPLAY_ON in schedules() })
        assertTrue(AppTestHost.runUntil { !prefs(app).getBoolean("display_off_sleep_mode", true) })
    }

    @Test
    fun rebootStoresItsCallbackRebootsAndSendsItOnTheNextStart() {
        val app = paired()
        // The reboot is acked first; its callback is stored so that it can be sent on the next
        // start.
        val id = sendAndAwait("request.reboot", "/device/command-ack").getString("command_id")
        assertTrue(AppTestHost.runUntil { AppTestHost.platform.rebootRequests == 1 })
        val store = PendingCommandCallbackStore(app)
        assertEquals(id, store.getPendingRebootCallback()?.commandId)

        // The next start's first send fails: the callback stays stored and is retried until it is sent.
        AppTestHost.control("down", JSONObject().put("mode", "503"))
        // The send keeps retrying while the CMS answers 503, so it runs on its own thread while
        // the test keeps driving the looper.
        val send = thread { runBlocking { app.sendPendingRebootCommandCallbackIfExists() } }
        assertTrue(AppTestHost.runUntil { AppTestHost.requests("/device/command-callback").length() > 0 })
        // A failed attempt leaves the callback stored.
        assertEquals(id, store.getPendingRebootCallback()?.commandId)
        AppTestHost.control("up", JSONObject())
        // Once the CMS is up, the retry succeeds and the thread ends.
        send.join()
        assertEquals("SUCCESS", find("/device/command-callback") { it.optString("command_id") == id }?.getString("result_status"))
        // A successful send removes the stored callback.
        assertNull(store.getPendingRebootCallback())
    }

    @Test
    fun onOffScheduleIsAppliedAndCalledBack() {
        paired()
        callback("request.onoffschedule")
        assertTrue(schedules().isNotEmpty())
    }

    @Test
    fun snapshotRequestPostsTheSnapshot() {
        paired()
        sendAndAwait("request.device.snapshot", "/device/snapshot")
    }

    @Test
    fun clearCacheClearDataAndCacheListCallBack() {
        paired()
        // Clear data is confirmed through the platform service's clearDataRequests.
        assertEquals("SUCCESS", callback("request.app.clear.cache").getString("result_status"))
        callback("request.app.clear.data")
        assertTrue(AppTestHost.runUntil { AppTestHost.platform.clearDataRequests.isNotEmpty() })
        assertTrue(sendAndAwait("request.app.cache.list", "/device/cache-list-callback").has("entries"))
    }

    @Test
    fun diagnosticsAreCapturedUploadedAndCalledBack() {
        paired()
        val uploads = listOf("request.debug.log", "request.bugreport", "request.dumpsys").map { event ->
            val body = callback(event)
            assertEquals(body.toString(), "SUCCESS", body.getString("result_status"))
            "/upload/${body.getString("command_id")}.txt.gz".also { assertNotNull(AppTestHost.requests(it).optJSONObject(0)) }
        }
        // The debug log is the device's logcat: it holds what the app logged during the run.
        val debugLog = GZIPInputStream(URL(BuildConfig.API_BASE_URL + uploads[0]).openStream()).bufferedReader().readText()
        // Logs tagged SocketManager appear in any run where the socket was used, so their presence
        // shows the upload carries the app's log.
        assertTrue(debugLog.contains("SocketManager"))
    }

    /** Serves [media] as r.apk, sends the release command with [data] and runs the release screen it starts; returns the job id and the screen. */
    private fun release(app: NSignageApplication, media: JSONObject, data: JSONObject = JSONObject()): Pair<String, ActivityController<*>> {
        // The CMS serves the given media as r.apk, and the command names the same file.
        AppTestHost.control("media", media.put("name", "r.apk"))
        val jobId = AppTestHost.emit("device.update.android", data.put("apk", "r.apk"))
            .getJSONObject("message").getJSONObject("data").getString("job_id")
        val release = AppTestHost.started(app, LauncherAndroidReleaseActivity::class.java)
        assertNotNull(release)
        // The test builds the release screen itself, with the intent the app used to start it.
        return jobId to Robolectric.buildActivity(LauncherAndroidReleaseActivity::class.java, release).setup()
    }

    private fun ack(jobId: String) = find("/release/app/job/ack") { it.optString("job_id") == jobId }

    @Test
    fun appReleaseIsCheckedInstalledAndAckedAsSuccessOnTheNextStart() {
        val app = paired()
        val (apk, cert) = AppTestHost.releaseApk()
        // Lowercase hex of the certificate's SHA-256 digest, 64 characters, given as the expected
        // signature fingerprint.
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString("") { "%02x".format(it) }
        // Registers total, free and available block counts for the app's external files directory,
        // so the free-space check has values to read.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100_000, 100_000, 100_000) // the device's free space
        val (jobId, screen) = release(app, JSONObject().put("base64", Base64.getEncoder().encodeToString(apk))
            .put("meta", JSONObject().put("signature_fingerprint", fingerprint).put("version_code", 1)))
        assertTrue(AppTestHost.runUntil(30_000) { AppTestHost.platform.installed.isNotEmpty() })
        // No ack before restart: success is acked only on the next start.
        assertNull(ack(jobId))
        // A second launch during the run finishes at once and leaves the run's slot held.
        Robolectric.buildActivity(LauncherAndroidReleaseActivity::class.java, screen.get().intent).setup().destroy()
        assertTrue(Robolectric.buildActivity(LauncherAndroidReleaseActivity::class.java, screen.get().intent).setup().get().isFinishing)

        // The platform's install restarts the app, whose next start sends the success ack.
        screen.destroy()
        // Stands for the start that follows the install and sends the held success ack.
        runBlocking { LauncherAndroidReleaseRunner.flushPendingSuccessAck(app) }
        assertEquals(true, ack(jobId)?.getBoolean("success"))
    }

    @Test
    fun appReleaseWithAnotherHashIsAckedAsSha256Mismatch() {
        val app = paired()
        val meta = JSONObject().put("signature_fingerprint", "a".repeat(64)).put("version_code", 2)
        // The hash named in the command does not match the 2048 served bytes, so the run must end
        // with a SHA256_MISMATCH ack.
        val (jobId) = release(app, JSONObject().put("size", 2048).put("meta", meta), JSONObject().put("apk_sha256", "0".repeat(64)))

        // The APK is downloaded before its hash is checked.
        assertTrue(AppTestHost.runUntil { AppTestHost.requests("/media/r.apk").length() > 0 })
        assertTrue(AppTestHost.runUntil { ack(jobId)?.optString("error_code") == "SHA256_MISMATCH" })
    }
}
