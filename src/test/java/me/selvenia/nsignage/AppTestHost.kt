package me.selvenia.nsignage

import android.os.Looper
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.platform.PlatformServiceStandIn

/**
 * Starts the app as the README's start does, for tests: the CMS stand-in (node stubs/cms/server.js) on the port of
 * the test setting (nsignage.api_base_url), the platform stand-in registered, then NSignageApplication created by
 * Robolectric from the manifest. Test classes that use it carry @LazyApplication(LazyLoad.ON).
 */
object AppTestHost {
    const val SERIAL = "NSG-T1"
    private val baseUrl get() = BuildConfig.API_BASE_URL
    private val http = OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build()
    private var cms: Process? = null
    lateinit var platform: PlatformServiceStandIn

    /** Starts the CMS stand-in (once per test class: call from @BeforeClass, stop from @AfterClass). */
    fun startCms() {
        val port = baseUrl.substringAfterLast(':')
        cms = ProcessBuilder("node", "stubs/cms/server.js", "--port", port)
            .directory(File(System.getProperty("user.dir"))).redirectErrorStream(true).start()
        check(cms!!.inputStream.bufferedReader().readLine()?.contains("listening") == true) { "CMS stand-in did not start" }
    }

    fun stopCms() {
        cms?.destroy()
        cms?.waitFor()
    }

    /** Registers the platform stand-in and lets Robolectric create the application, as the device boots it. */
    fun startApp(paired: Boolean = false): NSignageApplication {
        platform = PlatformServiceStandIn.register().apply { serialNumber = SERIAL }
        control("devices", JSONObject().put("serial_no", SERIAL).put("paired", paired))
        return RuntimeEnvironment.getApplication() as NSignageApplication
    }

    /** Runs the main looper in real time until [condition] holds or [timeoutMs] passes. */
    fun runUntil(timeoutMs: Long = 15_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return true
            Thread.sleep(50)
        }
        return condition()
    }

    fun control(path: String, body: JSONObject): JSONObject = JSONObject(
        http.newCall(
            Request.Builder().url("$baseUrl/_control/$path")
                .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        ).execute().use { it.body!!.string() }
    )

    /** Sends a command to the app as the CMS does, through Socket.IO, once the app's socket has registered. */
    fun emit(event: String, data: JSONObject = JSONObject()): JSONObject {
        runUntil { state().getJSONArray("registered").toString().contains(SERIAL) }
        return control("emit", JSONObject().put("serial_no", SERIAL).put("event", event).put("data", data))
    }

    fun state() = JSONObject(get("/_control/state"))

    /** The requests the app sent to [path], as the stand-in recorded them. */
    fun requests(path: String) = JSONArray(get("/_control/requests?path=$path"))

    private fun get(path: String) =
        http.newCall(Request.Builder().url(baseUrl + path).build()).execute().use { it.body!!.string() }
}
