/*
 * Tests the diagnostic-log command path against a MockWebServer acting as the CMS. The handler
 * runs a capture through DeviceDiagnosticsManager, uploads the result to the command's upload URL
 * and posts a callback to the device-command callback endpoint. handle() runs one command to
 * completion and returns every request the server saw, so each test asserts only on what left the
 * device. Two further tests cover the size cap on SystemLogManager's debug bundle and cancelling a
 * capture blocked inside the platform. tearDown clears both managers' static singletons so no test
 * inherits another's instance.
 */
package me.selvenia.nsignage.manager.logging

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CountDownLatch
import java.util.zip.GZIPInputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import me.selvenia.nsignage.AppTestHost
import me.selvenia.nsignage.config.AppConfig
import me.selvenia.nsignage.manager.network.PresignedUploadManager
import me.selvenia.nsignage.model.data.DiagnosticLogCommandRequest
import me.selvenia.nsignage.model.repository.DeviceRepository
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.platform.PlatformServiceStandIn

@RunWith(RobolectricTestRunner::class)
class DiagnosticLogHandlerTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val cms = MockWebServer()
    private lateinit var platform: PlatformServiceStandIn
    /**
     * The serial lambda returns the same SN-16 that setUp gives the platform and that handle puts
     * in the command, so all three agree.
     */
    private val handler = DiagnosticLogHandler(DeviceRepository(), PresignedUploadManager.getInstance(), { "SN-16" }, { 16 })

    @Before
    fun setUp() {
        // Every request, the PUT upload and the callback POST alike, gets the same SUCCESS body,
        // so any FAILED result must come from the handler itself.
        cms.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("""{"status":"SUCCESS"}""")
        }
        // The app's CMS requests land on cms, which is where callbackOf looks for the callback.
        AppTestHost.startAtCmsAddress(cms)
        // The dumpsys test expects this serial as the first line of the dump text.
        platform = PlatformServiceStandIn.register().apply { serialNumber = "SN-16" }
    }

    @After
    fun tearDown() {
        cms.shutdown()
        // Both managers are reset through reflection so the next test builds new ones bound to its
        // own context and platform registration.
        DeviceDiagnosticsManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        SystemLogManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * The capture lambda receives the current DeviceDiagnosticsManager, so each test picks which
     * capture the handler runs.
     */
    private fun handle(actionType: String, capture: suspend (DeviceDiagnosticsManager) -> Result<java.io.File>): List<RecordedRequest> {
        val command = DiagnosticLogCommandRequest(serialNo = "SN-16", commandId = "cmd-16", correlationId = "corr-16",
            uploadUrl = cms.url("/upload/cmd-16.txt.gz").toString())
        runBlocking { handler.handle(command, actionType) { capture(DeviceDiagnosticsManager.getInstance(context)) } }
        // runBlocking has returned by now, so requestCount is final and takeRequest never waits
        // for a request that will not come.
        return (0 until cms.requestCount).map { cms.takeRequest() }
    }

    /**
     * single() fails the test unless exactly one request hit the callback endpoint.
     */
    private fun callbackOf(requests: List<RecordedRequest>) =
        JSONObject(requests.single { it.path == AppConfig.DEVICE_COMMAND_CALLBACK_ENDPOINT }.body.readUtf8())

    @Test
    fun dumpsysIsGzippedPutToTheUploadUrlAndReported() {
        val requests = handle("dumpsys") { it.captureDumpsys() }

        val put = requests.single { it.method == "PUT" }
        assertEquals("/upload/cmd-16.txt.gz", put.path)
        // The uploaded body must be valid gzip, and its decompressed text is compared with the
        // sizes in the callback.
        val text = GZIPInputStream(put.body.inputStream()).reader().readText()
        assertTrue(text, text.startsWith("serial=SN-16\n"))
        val callback = callbackOf(requests)
        assertEquals("SUCCESS", callback.getString("result_status"))
        assertEquals("cmd-16", callback.getString("command_id"))
        val payload = callback.getJSONObject("payload")
        assertEquals("gzip", payload.getString("compression"))
        // compressed_size_bytes must equal the bytes actually PUT, and file_size_bytes the
        // decompressed length. Text length equals byte length only while the dump is single-byte
        // text.
        assertEquals(put.bodySize, payload.getLong("compressed_size_bytes"))
        assertEquals(text.length.toLong(), payload.getLong("file_size_bytes"))
    }

    @Test
    fun captureOnAPlatformWithoutTheDiagnosticsApiIsReportedUnsupported() {
        // With this service version the capture must upload nothing, and the callback must report
        // FAILED with result_code UNSUPPORTED.
        platform.serviceVersion = 0x0011
        val requests = handle("bugreport") { it.captureBugReport() }

        assertTrue(requests.none { it.method == "PUT" })
        val callback = callbackOf(requests)
        assertEquals("FAILED", callback.getString("result_status"))
        assertEquals("UNSUPPORTED", callback.getString("result_code"))
    }

    @Test
    fun debugLogOverTheCapIsCutToTheCap() {
        val logs = File(context.filesDir, "system-logs").apply { mkdirs() }
        // setLength creates a 31L shl 20 = 32,505,856-byte log without writing its contents.
        RandomAccessFile(File(logs, "system_1.log"), "rw").use { it.setLength(31L shl 20) }

        val bundle = SystemLogManager.getInstance(context).createDebugLogFile(false).getOrThrow()
        // 30L shl 20 = 31,457,280 bytes, so a bundle built from the 31 MiB log is cut by exactly 1
        // MiB.
        assertEquals(30L shl 20, bundle.length())
    }

    @Test
    fun captureHungInThePlatformEndsWhenItsCoroutineIsCancelled() {
        val manager = DeviceDiagnosticsManager.getInstance(context)
        val held = CountDownLatch(1)
        // The stand-in writes the dump under its own lock: holding it keeps the capture from completing.
        thread { synchronized(platform) { held.countDown(); Thread.sleep(5_000) } }
        // Timing starts only once the other thread holds the platform lock, so the capture is sure
        // to block.
        held.await()

        val started = System.currentTimeMillis()
        // withTimeoutOrNull cancels after 500 ms. The 3 s bound passes only if the capture returns
        // on cancellation instead of waiting out the 5 s sleep.
        runBlocking { withTimeoutOrNull(500) { manager.captureDumpsys() } }
        assertTrue(System.currentTimeMillis() - started < 3_000)
    }
}
