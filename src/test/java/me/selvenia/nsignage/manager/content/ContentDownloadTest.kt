/*
 * Robolectric tests of the content download flow. A MockWebServer at the CMS address of the test
 * setting answers the program list from programs and media paths from media, recording each media
 * GET. runFlow drives ContentFlowManager as the loading screen does, idling the main looper until
 * onComplete reports. The first test checks the playable lists, the cached files, one download per
 * file, reuse of the cache and refusal of a bad checksum. The second feeds PlayableListManager
 * directly to check how a template layout is built. The manager singletons are cleared before and
 * after each test.
 */
package me.selvenia.nsignage.manager.content

import android.content.Context
import android.os.Looper
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import me.selvenia.nsignage.AppTestHost
import me.selvenia.nsignage.manager.network.NetworkManager
import me.selvenia.nsignage.model.data.ContentItem
import me.selvenia.nsignage.model.data.PlayableType
import me.selvenia.nsignage.model.data.Program
import me.selvenia.nsignage.model.data.ProgramContent
import me.selvenia.nsignage.model.data.ProgramSettings
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J4: the content download as the loading screen starts it, against a CMS on the test base URL (nsignage.api_base_url in pom.xml). */
@RunWith(RobolectricTestRunner::class)
class ContentDownloadTest {
    private val server = MockWebServer()
    private val media = mutableMapOf<String, ByteArray>()
    /**
     * The dispatcher adds from the server's threads while the test reads from its own.
     */
    private val mediaGets = CopyOnWriteArrayList<String>()
    /**
     * Volatile because the test swaps it between runs while the dispatcher thread reads it.
     */
    @Volatile private var programs = "[]"
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Cleared first, so that no manager keeps a previous test's context or state.
        resetManagers()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                return when {
                    // Every HEAD request gets an empty 200 reply, whatever its path.
                    request.method == "HEAD" -> MockResponse()
                    path == "/program/list/v3" -> MockResponse().setBody("""{"status":"SUCCESS","data":$programs}""")
                    // Only names in media are served and recorded; any other media path is a 404.
                    path.startsWith("/media/") -> media[path.removePrefix("/media/")]
                        ?.let { mediaGets.add(path); MockResponse().setBody(Buffer().write(it)) } ?: MockResponse().setResponseCode(404)
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        AppTestHost.startAtCmsAddress(server)
        // commit writes before returning, so the serial is stored before any flow starts.
        context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE).edit().putString("serial_no", "SN-J4").commit()
    }

    @After
    fun tearDown() {
        resetManagers()
        server.shutdown()
    }

    private fun resetManagers() {
        ContentFlowManager.cleanup(); FileManager.cleanup(); PlayableListManager.cleanup()
        ProgramScheduleManager.cleanup(); OfflineCacheManager.cleanup(); NetworkManager.cleanup()
        // This one is cleared by reflection rather than by a cleanup call.
        PlayableLoadingManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Lowercase hex with two digits per byte; for example, byte 0x0a becomes "0a".
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * The default checksum is the true SHA-256 of the stored bytes; passing another value makes an
     * item whose file will not match.
     */
    private fun item(id: Int, name: String, type: String, checksum: String = sha256(media.getValue(name))) =
        """{"content_id":$id,"position":$id,"duration":10,"file_name":"$name","media_type":"$type",""" +
            """"media_url":"${server.url("/media/$name")}","check_sum":"$checksum","checksum_algorithm":"sha256",""" +
            """"layout":{"top":0,"left":0,"width":50,"height":100}}"""

    /**
     * Each section becomes one JSON array of items; for example, sections [image, video] and
     * [image] give contents_list [[image,video],[image]].
     */
    private fun program(id: Int, type: String, vararg sections: List<String>) =
        """{"type":"$type","program_id":$id,"name":"p$id","interval":10,"schedule":{"start_date":"2000-01-01",""" +
            """"end_date":"2099-12-31","daytimes":[]},"contents_list":${sections.map { "[${it.joinToString(",")}]" }}}"""

    /** Starts the flow the way InitialLoadingActivity does and waits for its completion. */
    private fun runFlow(errors: MutableList<String>, progress: MutableList<Int>): Boolean {
        // onComplete runs on the main looper and hands its result back through this queue.
        val done = LinkedBlockingQueue<Boolean>()
        val flow = ContentFlowManager.getInstance(context)
        flow.onErrorOccurred = { errors.add(it) }
        flow.onDownloadProgress = { progress.add(it.overallProgress) }
        flow.startContentDownloadFlow(scope = CoroutineScope(Dispatchers.Main), onComplete = { done.add(it) })
        // At most 3000 rounds of idling plus a 10 ms poll, so at least about 30 seconds pass
        // before the flow counts as stuck.
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idle()
            done.poll(10, TimeUnit.MILLISECONDS)?.let { return it }
        }
        throw AssertionError("content download flow did not complete")
    }

    @Test
    fun programListBecomesPlayablesWithVerifiedFilesInTheCache() {
        listOf("a.png", "clip.mp4", "tile.png", "bad.png").forEach { media[it] = Random.nextBytes(2048) }
        val image = item(1, "a.png", "image/png")
        val video = item(2, "clip.mp4", "video/mp4")
        programs = "[${program(1, "content", listOf(image, video), listOf(image))}," +
            "${program(2, "template", listOf(item(3, "tile.png", "image/png"), video))}]"
        val errors = mutableListOf<String>()
        val progress = mutableListOf<Int>()

        assertTrue(runFlow(errors, progress))
        val lists = PlayableListManager.getInstance(context)
        // Program 1's first section (a.png, clip.mp4) and the template program fill the main list,
        // and its second section goes to the secondary list.
        assertEquals(listOf(PlayableType.SIMPLE_CONTENT, PlayableType.SIMPLE_CONTENT, PlayableType.TEMPLATE_LAYOUT),
            lists.getMainDisplayPlayables().map { it.playableType })
        assertEquals(listOf("a.png"), lists.getSecondaryDisplayPlayables().map { it.contentItem?.file_name })
        // The template's two items become two layout elements.
        assertEquals(2, lists.getMainDisplayPlayables()[2].templateLayout!!.elements.size)
        assertArrayEquals(media["a.png"], File(context.cacheDir, "downloaded_images/a.png").readBytes())
        assertArrayEquals(media["tile.png"], File(context.cacheDir, "downloaded_images/tile.png").readBytes())
        assertArrayEquals(media["clip.mp4"], File(context.cacheDir, "downloaded_videos/clip.mp4").readBytes())
        assertEquals(3, mediaGets.size) // each file once, though a.png and clip.mp4 are used twice
        assertEquals(100, progress.last())

        assertTrue(runFlow(errors, progress)) // second run: everything from the cache
        // Still 3, so nothing was fetched again.
        assertEquals(3, mediaGets.size)

        // A file whose bytes don't match its checksum is refused and not kept.
        programs = "[${program(1, "content", listOf(image, item(4, "bad.png", "image/png", sha256(media.getValue("a.png")))))}]"
        // bad.png is given a.png's checksum, so its bytes fail the check and the flow reports
        // failure.
        assertFalse(runFlow(errors, progress))
        assertEquals("CHECKSUM_MISMATCH", errors.last())
        assertFalse(File(context.cacheDir, "downloaded_images/bad.png").exists())
        assertEquals(3, lists.getMainDisplayPlayables().size) // the playing lists are kept
    }

    @Test
    fun templateTakesItsIdAndDurationFromItsFirstKeptElement() {
        fun tile(id: Int, duration: String, checksum: String) =
            ContentItem(id, 0, id, duration, "t$id.png", "", "image/png", checksum, type = "template", template_id = id)
        val lists = PlayableListManager.getInstance(context)
        // The first item has no checksum and is left out of the layout.
        lists.setPrograms(listOf(Program("template", "10", ProgramSettings(emptyList()), 1, "p",
            listOf(ProgramContent(listOf(tile(1, "5", ""), tile(2, "20", "a".repeat(64))))), "", "")))
        // Of the two tiles, only the one with a checksum remains, and the layout takes its id.
        val layout = lists.getMainDisplayPlayables().single().templateLayout!!
        assertEquals(listOf(2), layout.elements.map { it.contentId })
        assertEquals(2, layout.templateId)
        // The kept element's duration "20" becomes 20 × 1000 = 20000 ms.
        assertEquals(20000L, layout.duration)
    }
}
