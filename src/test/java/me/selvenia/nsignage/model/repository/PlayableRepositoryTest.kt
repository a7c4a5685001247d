/*
 * Tests that PlayableRepository.getProgramList posts the serial and maps the CMS program JSON onto
 * Program, ProgramContent and ContentItem. Entries that are not full program objects are skipped.
 * An HTTP 400 reply yields an empty list rather than a failure.
 */
package me.selvenia.nsignage.model.repository

import kotlinx.coroutines.runBlocking
import me.selvenia.nsignage.AppTestHost
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PlayableRepositoryTest {
    private val server = MockWebServer()

    @Before
    fun start() = AppTestHost.startAtCmsAddress(server)

    @After
    fun stop() = server.shutdown()

    @Test
    fun programListIsParsedIntoPrograms() = runBlocking {
        // Of the three entries, only the first is a full program. The object with only program_id
        // and the plain string must both be dropped.
        server.enqueue(MockResponse().setBody("""
            {"status":"SUCCESS","data":[
              {"type":"content","program_id":7,"name":"Lobby","interval":30,
               "schedule":{"start_date":"2024-01-01","end_date":"2024-12-31",
                           "daytimes":[{"days":[1,2],"times":[{"from":"08:00","to":"20:00"}]}]},
               "contents_list":[[
                 {"content_id":2,"position":1,"duration":10,"file_name":"b.mp4","media_url":"http://127.0.0.1/b.mp4",
                  "media_type":"video","checksum":"abc"},
                 {"content_id":1,"position":0,"duration":5,"file_name":"a.png","media_type":"image",
                  "check_sum":"def","layout":{"left":10,"right":20,"top":5,"bottom":15}}]]},
              {"program_id":8},
              "not an object"]}
        """.trimIndent()))

        val programs = PlayableRepository().getProgramList("SN-1").getOrThrow()

        assertEquals("""{"serial_no":"SN-1"}""", server.takeRequest().body.readUtf8())
        val program = programs.single()
        assertEquals(7, program.program_id)
        // The numeric interval 30 is kept as the string "30.0".
        assertEquals("30.0", program.interval)
        assertEquals("2024-12-31", program.program_end_date)
        assertEquals(listOf(1, 2), program.settings.daytimes.single().days)
        val items = program.programContents.single().contentIds
        // Items come out ordered by position, so content 1 at position 0 is first even though it
        // is listed second.
        assertEquals(listOf(1, 2), items.map { it.content_id })
        // The checksum is read from either key, "check_sum" for a.png and "checksum" for b.mp4.
        assertEquals(listOf("def", "abc"), items.map { it.check_sum })
        // The size is derived from the layout margins: width 100 − 10 − 20 = 70 and height 100 − 5
        // − 15 = 80.
        assertEquals(70f, items[0].width)
        assertEquals(80f, items[0].height)
        // Each item takes its type from the program's "content" type.
        assertEquals("content", items[0].type)
    }

    @Test
    fun http400IsAnEmptyList() = runBlocking {
        // A 400 reply with a FAILED body is a success holding no programs.
        server.enqueue(MockResponse().setResponseCode(400).setBody("""{"status":"FAILED","data":[]}"""))
        assertTrue(PlayableRepository().getProgramList("SN-1").getOrThrow().isEmpty())
    }
}
