/*
 * Tests NtpSyncManager.syncOnce against a MockWebServer playing the CMS. Each request to the NTP
 * endpoint takes the next reply the test queues, and every other path gets 404. pairedManager
 * writes PAIRED status and a serial before creating the manager. The tests cover dropped slow
 * samples, the accepted shapes of server time, the serial sent, and the move from HOLD back to
 * SYNCED.
 */
package me.selvenia.nsignage.manager.time

import android.content.Context
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import me.selvenia.nsignage.AppTestHost
import me.selvenia.nsignage.config.AppConfig
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J19: NtpSyncManager against a CMS on the test base URL (nsignage.api_base_url in pom.xml). */
@RunWith(RobolectricTestRunner::class)
class NtpSyncManagerTest {
    private val server = MockWebServer()
    /**
     * The dispatcher waits up to 5 s for the test to queue a reply, so a reply added just before
     * syncOnce is always in time.
     */
    private val replies = LinkedBlockingQueue<MockResponse>()

    @Before
    fun setUp() {
        // The app's own requests (socket, reachability) get no NTP replies.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == AppConfig.NTP_SYNC_ENDPOINT) replies.poll(5, TimeUnit.SECONDS) else MockResponse().setResponseCode(404)
        }
        AppTestHost.startAtCmsAddress(server)
        // Clearing INSTANCE makes pairedManager's getInstance build a manager that reads this
        // test's prefs.
        NtpSyncManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() {
        server.shutdown()
        // The next test's app start must not pick up this test's paired manager and start its loop.
        NtpSyncManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    private fun pairedManager(): NtpSyncManager {
        val context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE).edit()
            .putString("status", "PAIRED").putString("serial_no", "SN-NTP").commit()
        return NtpSyncManager.getInstance(context)
    }

    private fun reply(data: String) = MockResponse().setBody("""{"status":"SUCCESS","data":$data}""")

    @Test
    fun slowRoundTripsAreDroppedAndServerTimeIsFoundAndNormalised() = runBlocking {
        val ntp = pairedManager()

        // The 600 ms header delay pushes the round trip past 500 ms, so the one-hour offset must
        // not be applied.
        replies.add(reply("""{"server_time_ms":${System.currentTimeMillis() + 3_600_000}}""").setHeadersDelay(600, TimeUnit.MILLISECONDS))
        assertTrue(ntp.syncOnce())
        assertEquals(0L, ntp.getLastSyncLocalMs()) // round trip over 500 ms: sample dropped
        assertEquals(0L, ntp.getOffsetMs())

        replies.add(reply("{}"))
        assertFalse(ntp.syncOnce()) // no server time in the reply

        // Nested, as a string, in seconds.
        replies.add(reply("""{"clock":{"server_time":"${(System.currentTimeMillis() + 60_000) / 1000}"}}"""))
        assertTrue(ntp.syncOnce())
        assertTrue(ntp.getLastSyncLocalMs() > 0)
        assertEquals(60_000.0, ntp.getOffsetMs().toDouble(), 1_500.0)
        // The request body must carry the serial_no stored in prefs. Requests are taken until the
        // first one on the NTP endpoint.
        assertEquals("SN-NTP", JSONObject(generateSequence { server.takeRequest() }.first { it.path == AppConfig.NTP_SYNC_ENDPOINT }.body.readUtf8()).getString("serial_no"))
    }

    @Test
    fun failedRequestsHoldTheOffsetOnlyUntilRepliesComeBackWhileTheNetworkStaysUp() = runBlocking {
        val ntp = pairedManager()

        // Two 500 replies in a row leave the clock in HOLD.
        repeat(2) { replies.add(MockResponse().setResponseCode(500)); assertFalse(ntp.syncOnce()) }
        assertEquals(NtpClockState.HOLD, ntp.clockState)
        // Three good replies in a row bring it back to SYNCED with the new 60 s offset.
        repeat(3) { replies.add(reply("""{"server_time_ms":${System.currentTimeMillis() + 60_000}}""")); assertTrue(ntp.syncOnce()) }
        assertEquals(NtpClockState.SYNCED, ntp.clockState)
        assertEquals(60_000.0, ntp.getOffsetMs().toDouble(), 1_500.0)
    }
}
