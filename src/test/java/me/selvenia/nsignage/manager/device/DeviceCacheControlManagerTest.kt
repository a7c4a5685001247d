package me.selvenia.nsignage.manager.device

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import me.selvenia.nsignage.AppTestHost
import me.selvenia.nsignage.config.AppConfig
import me.selvenia.nsignage.manager.content.FileManager
import me.selvenia.nsignage.model.data.CacheControlCommandRequest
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
class DeviceCacheControlManagerTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val cms = MockWebServer()

    @Before
    fun setUp() {
        cms.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("""{"status":"SUCCESS"}""")
        }
        AppTestHost.startAtCmsAddress(cms)
        PlatformServiceStandIn.register().serialNumber = "SN-15"
    }

    @After
    fun tearDown() {
        cms.shutdown()
        FileManager.cleanup()
        DeviceCacheControlManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** A downloaded video and image in the app's media cache. */
    private fun cacheFiles() = listOf("downloaded_videos/intro.mp4" to 300, "downloaded_images/logo.png" to 200).map { (path, size) ->
        File(context.cacheDir, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }
    }

    private fun sentTo(path: String) =
        JSONObject(generateSequence { cms.takeRequest(5, TimeUnit.SECONDS) }.first { it.path == path }.body.readUtf8())

    @Test
    fun clearCacheDeletesTheCachedFilesAndReportsWhatWasFreed() = runBlocking {
        val files = cacheFiles()
        val cached = context.cacheDir.walkTopDown().count { it.isFile } // with the app's own lock files
        DeviceCacheControlManager.getInstance(context).handleClearCache(CacheControlCommandRequest("SN-15", 15, "cmd-clear", "corr-15"))

        assertTrue(files.none { it.exists() })
        val callback = sentTo(AppConfig.DEVICE_COMMAND_CALLBACK_ENDPOINT)
        assertEquals("SUCCESS", callback.getString("result_status"))
        assertEquals("cmd-clear", callback.getString("command_id"))
        val payload = callback.getJSONObject("payload")
        assertEquals("clear_cache", payload.getString("action_type"))
        assertEquals(cached, payload.getInt("freed_count"))
        assertEquals(500L, payload.getLong("freed_bytes"))
    }

    @Test
    fun cacheListSendsEveryCachedFileToTheDashboard() = runBlocking {
        cacheFiles()
        DeviceCacheControlManager.getInstance(context)
            .handleCacheList(CacheControlCommandRequest("SN-15", 15, "cmd-list", null, dashboardId = "dashboard-1"))

        val callback = sentTo(AppConfig.DEVICE_CACHE_LIST_CALLBACK_ENDPOINT)
        assertEquals("dashboard-1", callback.getString("dashboard_id"))
        assertEquals(500L, callback.getLong("total_bytes"))
        val entries = callback.getJSONArray("entries")
        assertEquals(setOf("intro.mp4", "logo.png"), (0 until entries.length()).map { entries.getJSONObject(it).getString("name") }.toSet())
    }
}
