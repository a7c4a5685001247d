/*
 * Tests DeviceRepository's reading of CMS replies and its retry rules against a MockWebServer.
 * answer() queues replies that the server returns in order. The tests check which statuses count
 * as success, that failure details are read from an HTTP error body, that 5xx replies and dropped
 * connections are retried with doubling waits, and that 4xx replies are not retried. requestCount
 * is cumulative within a test, so each block's expected count includes the earlier ones.
 */
package me.selvenia.nsignage.model.repository

import kotlinx.coroutines.runBlocking
import me.selvenia.nsignage.AppTestHost
import me.selvenia.nsignage.model.data.DeviceCheckFailedException
import me.selvenia.nsignage.model.data.DeviceCommandCallbackRequest
import me.selvenia.nsignage.model.data.DeviceSnapshotRequest
import me.selvenia.nsignage.model.data.ReleaseJobAckRequest
import me.selvenia.nsignage.model.data.ReleaseJobCallbackRequest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class DeviceRepositoryTest {
    private val server = MockWebServer()

    // The CMS address comes from the nsignage.api_base_url setting (see the pom's surefire config).
    @Before
    fun start() = AppTestHost.startAtCmsAddress(server)

    @After
    fun stop() = server.shutdown()

    private fun answer(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    private fun callback() = DeviceCommandCallbackRequest(
        callback_uuid = "cb-1", command_id = "cmd-1", result_status = "SUCCESS", occurred_at_device = "2024-01-01T00:00:00Z"
    )

    @Test
    fun successStatusesAreSuccessIgnoredAndOkTrue() = runBlocking {
        val repository = DeviceRepository()
        answer(200, """{"status":"SUCCESS","data":{"device_id":5,"serial_no":"SN-1"},"message":null}""")
        // device_id is read from the data object of a SUCCESS reply. The request must go to
        // /device/check.
        assertEquals(5, repository.checkDeviceStatus("SN-1").getOrThrow().device_id)
        assertEquals("/device/check", server.takeRequest().path)

        // IGNORED is also treated as success.
        answer(200, """{"status":"IGNORED","message":"already acked"}""")
        assertTrue(repository.sendDeviceCommandAck("cmd-1").isSuccess)
        // The ack body carries only command_id.
        assertEquals("""{"command_id":"cmd-1"}""", server.takeRequest().body.readUtf8())

        answer(200, """{"ok":true}""")
        // A reply of the form {"ok":true} counts as success for the release-job ack.
        assertTrue(repository.releaseJobAck(ReleaseJobAckRequest("job-1")).isSuccess)
        answer(200, """{"status":"REJECTED"}""")
        // REJECTED is not a success status, so the ack result is a failure.
        assertTrue(repository.sendDeviceCommandAck("cmd-2").isFailure)
    }

    @Test
    fun failedAnswerIsReadFromTheHttpErrorBody() = runBlocking {
        answer(404, """{"status":"FAILED","data":null,"message":"Device not found","error_code":"DEVICE_NOT_FOUND"}""")
        // A 404 body with FAILED is turned into DeviceCheckFailedException carrying the body's
        // message and error_code.
        val error = DeviceRepository().checkDeviceStatus("SN-9").exceptionOrNull() as DeviceCheckFailedException
        assertEquals("Device not found", error.message)
        assertEquals("DEVICE_NOT_FOUND", error.error_code)
    }

    @Test
    fun serverErrorsAreRetriedWithDoublingBackOffButClientErrorsAreNot() = runBlocking {
        val repository = DeviceRepository()
        answer(500, "{}")
        answer(503, "{}")
        answer(200, """{"status":"SUCCESS"}""")
        val started = System.currentTimeMillis()
        // 500 and 503 are retried, and the 200 on the third attempt succeeds.
        assertTrue(repository.sendDeviceCommandCallback(callback(), maxRetryAttempts = 3).isSuccess)
        // The waits are 1 s and then 2 s, so at least 3 s must pass.
        assertTrue(System.currentTimeMillis() - started >= 3_000) // 1 s, then 2 s
        assertEquals(3, server.requestCount)

        // A 400 is not retried. The request count rises by one, and the HttpException keeps its
        // code.
        answer(400, """{"status":"FAILED"}""")
        assertEquals(400, (repository.sendDeviceCommandCallback(callback()).exceptionOrNull() as HttpException).code())
        assertEquals(4, server.requestCount)

        answer(502, "")
        answer(200, "")
        // 502 is retried once, and an empty 200 body still counts as success for the release-job
        // callback. The two attempts bring the count to 6.
        assertTrue(repository.releaseJobCallback(ReleaseJobCallbackRequest("job-1", true), maxRetryAttempts = 2).isSuccess)
        assertEquals(6, server.requestCount)
    }

    @Test
    fun ioErrorsAreRetried() = runBlocking {
        // The server drops the connection after reading the request. The client sees an I/O error
        // and retries after at least 1 s.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST))
        answer(200, """{"status":"SUCCESS"}""")
        val started = System.currentTimeMillis()
        val snapshot = DeviceSnapshotRequest("SN-1", "PLAYING", "ONLINE", 1L)
        assertTrue(DeviceRepository().sendDeviceSnapshot(snapshot, maxRetryAttempts = 2).isSuccess)
        assertTrue(System.currentTimeMillis() - started >= 1_000)
        assertEquals(2, server.requestCount)
    }
}
