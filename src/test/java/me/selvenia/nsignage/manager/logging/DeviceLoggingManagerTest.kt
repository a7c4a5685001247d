package me.selvenia.nsignage.manager.logging

import android.app.Application
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import me.selvenia.nsignage.AppTestHost
import me.selvenia.nsignage.config.AppConfig
import me.selvenia.nsignage.database.AppDatabase
import me.selvenia.nsignage.model.data.room.DeviceRawLog
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.platform.PlatformServiceStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceLoggingManagerTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val cms = MockWebServer()
    private val dao get() = AppDatabase.getDatabase(context).deviceLogDao()

    @Before
    fun setUp() {
        resetSingletons()
        AppTestHost.startAtCmsAddress(cms)
        PlatformServiceStandIn.register().serialNumber = "SN-21"
    }

    @After
    fun tearDown() {
        cms.shutdown()
        resetSingletons()
    }

    /** Drops the managers and the database that an earlier test of this process left behind. */
    private fun resetSingletons() {
        for (owner in listOf(DeviceLoggingManager::class.java, LogRetentionManager::class.java, AppDatabase::class.java)) {
            val field = owner.getDeclaredField("INSTANCE").apply { isAccessible = true }
            when (val instance = field.get(null)) {
                is DeviceLoggingManager -> instance.cleanup()
                is LogRetentionManager -> instance.cleanup()
                is AppDatabase -> instance.close()
            }
            field.set(null, null)
        }
    }

    @Test
    fun eventsAreUploadedInOneBatchAndRemovedOnlyAfterSuccess() = runBlocking {
        val manager = DeviceLoggingManager.getInstance(context)
        manager.logEvent("SN-21", "APP_START", "SYSTEM", "App started")
        manager.logEvent("SN-21", "NETWORK_LOST", "NETWORK", "Link down", "WARN")
        assertEquals(2, dao.getLogCount())

        repeat(3) { cms.enqueue(MockResponse().setResponseCode(503)) }
        AppTestHost.uploadPendingLogs(manager)
        assertEquals(2, dao.getLogCount())

        cms.enqueue(MockResponse().setBody("""{"status":"SUCCESS","message":null}"""))
        AppTestHost.uploadPendingLogs(manager)
        assertEquals(0, dao.getLogCount())

        assertEquals(4, cms.requestCount)
        repeat(3) { cms.takeRequest(1, TimeUnit.SECONDS) }
        val sent = cms.takeRequest(1, TimeUnit.SECONDS)!!
        assertEquals(AppConfig.DEVICE_LOG_UPLOAD_ENDPOINT, sent.path)
        val body = JSONObject(sent.body.readUtf8())
        assertEquals("SN-21", body.getString("serial_no"))
        val events = body.getJSONArray("events")
        assertEquals(listOf("APP_START", "NETWORK_LOST"), (0 until events.length()).map { events.getJSONObject(it).getString("event_type") })
        assertEquals("WARN", events.getJSONObject(1).getString("severity_level"))
    }

    @Test
    fun retentionRemovesEventsOlderThanThirtyDays() = runBlocking {
        val now = System.currentTimeMillis()
        for ((id, at) in listOf("old" to now - TimeUnit.DAYS.toMillis(31), "recent" to now - TimeUnit.DAYS.toMillis(29))) {
            dao.insertLog(DeviceRawLog(serial_no = "SN-21", event_id = id, event_type = "BOOT", event_category = "SYSTEM",
                event_timestamp = at, event_description = "boot", severity_level = "INFO", created_at = at))
        }
        LogRetentionManager.getInstance(context).performImmediateCleanup()
        assertEquals(listOf("recent"), dao.getAllLogsForUpload().map { it.event_id })
    }
}
