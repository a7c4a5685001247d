/*
 * Fetches a device's program list through PlayableService and turns the loosely typed response,
 * made of maps and lists of Any, into Program objects. getProgramList maps status strings and HTTP
 * errors to a Result, then parseMixedResponse hands each map to convertV3ItemToProgram. That
 * method reads the schedule, dividers and nested contents lists, passing each content map to
 * convertV3ContentToContentItem and its layout to parseLayoutPercents. The parsers substitute
 * defaults or drop entries when fields are missing or wrongly typed, rather than throwing.
 */
package me.selvenia.nsignage.model.repository

import android.util.Log

import java.util.concurrent.CancellationException

import me.selvenia.nsignage.model.data.ContentItem
import me.selvenia.nsignage.model.data.DayTime
import me.selvenia.nsignage.model.data.DividerConfig
import me.selvenia.nsignage.model.data.LineCoordinates
import me.selvenia.nsignage.model.data.Point
import me.selvenia.nsignage.model.data.Program
import me.selvenia.nsignage.model.data.ProgramContent
import me.selvenia.nsignage.model.data.ProgramListRequest
import me.selvenia.nsignage.model.data.ProgramSettings
import me.selvenia.nsignage.model.data.TimeRange
import me.selvenia.nsignage.service.PlayableRetrofitClient
import me.selvenia.nsignage.service.PlayableService

import retrofit2.HttpException

/**
 * Loads programs from /program/list/v3 and maps them onto the Program / ProgramContent /
 * ContentItem data model. The response carries the schedule and contents of each program.
 */
class PlayableRepository {

    /**
     * Obtained once per repository instance; every request from this class goes through it.
     */
    private val playableService = PlayableRetrofitClient.getPlayableService()
    private val TAG = "PlayableRepository"

    /**
     * Gets the full program list for a device via /program/list/v3.
     */
    suspend fun getProgramList(serialNumber: String): Result<List<Program>> {
        return try {
            val response = playableService.getProgramList(ProgramListRequest(serialNumber))

            // Status is compared exactly, so any other value, including different casing, becomes
            // a failure.
            when (response.status) {
                "SUCCESS" -> {
                    if (response.data.isEmpty()) {
                        Result.success(emptyList())
                    } else {
                        Result.success(parseMixedResponse(response.data))
                    }
                }
                "FAILED" -> Result.failure(Exception("Failed to get programs: ${response.status}"))
                else -> Result.failure(Exception("Unknown status: ${response.status}"))
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate to the caller.
            throw e
        } catch (e: HttpException) {
            // A 400 is reported as an empty program list rather than a failure, so callers see it
            // the same as a device with no programs.
            when (e.code()) {
                400 -> Result.success(emptyList())
                401 -> Result.failure(Exception("Unauthorized"))
                404 -> Result.failure(Exception("Device not found"))
                else -> Result.failure(Exception("HTTP ${e.code()}: ${e.message()}"))
            }
        } catch (e: Exception) {
            // Reached by non-HTTP errors such as network or conversion exceptions; HttpException
            // is handled above and never lands here.
            Log.e(TAG, "Exception in getProgramList", e)
            Result.failure(e)
        }
    }

    /**
     * Entries that are not maps, and maps that convertV3ItemToProgram rejects, are dropped without
     * a log entry.
     */
    private fun parseMixedResponse(data: List<Any>): List<Program> {
        Log.d(TAG, "Parsing ${data.size} items from /program/list/v3")

        return data.mapNotNull { item ->
            when (item) {
                is Map<*, *> -> convertV3ItemToProgram(item)
                else -> null
            }
        }
    }

    private fun convertV3ItemToProgram(item: Map<*, *>): Program? {
        // Type is the only required field: a missing, non-string or blank value discards the whole
        // program.
        val programType = (item["type"] as? String)?.trim().orEmpty()
        if (programType.isEmpty()) return null

        val schedule = item["schedule"] as? Map<*, *>
        // Without a schedule the program gets no daytimes and empty start and end dates.
        val settings = ProgramSettings(parseDaytimes(schedule?.get("daytimes") as? List<*>))
        val startDate = schedule?.get("start_date") as? String ?: ""
        val endDate = schedule?.get("end_date") as? String ?: ""
        // Accepts a number or a string, so 30 gives "30", 30.5 gives "30.5" and a missing value
        // gives "0".
        val interval = item["interval"].numberOrString("0")
        val programName = item["name"] as? String ?: ""
        val hasTemplate = item["has_template"].truthyFlag()
        val dividers = parseProgramDividers(item)
        // Each inner list becomes one ProgramContent, and all of them share the same dividers map.
        // The index is the item's place in its inner list and only fills in a missing position, so
        // [{position 2}, {}, {position 0}] yields positions 2, 1, 0 and plays as 0, 1, 2.
        val contentsList = item["contents_list"] as? List<*>

        // Sort by position so playback order does not depend on server list order.
        val contents = contentsList?.mapNotNull { contentList ->
            (contentList as? List<*>)?.mapIndexedNotNull { index, contentMap ->
                convertV3ContentToContentItem(contentMap as? Map<*, *>, programType, hasTemplate, index)
            }?.sortedBy { it.position }?.let { ProgramContent(it, dividers) }
        } ?: emptyList()

        // Only numeric ids are read, so a string id becomes 0, and toInt truncates 12.9 to 12.
        val programId = (item["program_id"] as? Number)?.toInt() ?: 0

        return Program(
            programType,
            interval,
            settings,
            programId,
            programName,
            contents,
            endDate,
            startDate,
            hasTemplate
        )
    }

    /**
     * Returns null only when the entry was not a map; every other field falls back to a default.
     */
    private fun convertV3ContentToContentItem(
        content: Map<*, *>?,
        parentType: String,
        hasTemplate: Boolean,
        index: Int
    ): ContentItem? {
        if (content == null) return null

        val layout = content["layout"] as? Map<*, *>
        // The type comes from the parent program, not from the content map, so all items of one
        // program share it.
        val resolvedType = if (hasTemplate || parentType == "template") "template" else "content"
        val referencePlacement = parseLayoutPercents(layout)
        // Prefer the "check_sum" key, falling back to "checksum".
        val checksumValue = (content["check_sum"] as? String)
            ?: (content["checksum"] as? String)
            ?: ""
        val checksumAlgorithm = (content["checksum_algorithm"] as? String).orEmpty()
        // Only a shortened checksum is logged, via shortHash, together with its trimmed length.
        Log.d(
            TAG,
            "API checksum file=${content["file_name"] as? String ?: ""} checksum=${shortHash(checksumValue)} len=${checksumValue.trim().length} algo=$checksumAlgorithm"
        )

        // Layout values are kept as percentages.
        return ContentItem(
            content_id = (content["content_id"] as? Number)?.toInt() ?: 0,
            playlist_id = 0,
            position = (content["position"] as? Number)?.toInt() ?: index,
            duration = content["duration"].numberOrString("0"),
            file_name = content["file_name"] as? String ?: "",
            media_url = content["media_url"] as? String ?: "",
            media_type = content["media_type"] as? String ?: "",
            check_sum = checksumValue,
            checksum_algorithm = checksumAlgorithm,
            type = resolvedType,
            template_id = null,
            target_position = (content["position"] as? Number)?.toInt(),
            top = referencePlacement.top,
            left = referencePlacement.left,
            width = referencePlacement.width,
            height = referencePlacement.height
        )
    }

    /**
     * Top and left default to 0, and a missing width or height is derived from right or bottom.
     * For example, left 10 and right 20 give width 100 - 10 - 20 = 70, while left 60 and right 50
     * clamp to 0. An explicit width wins over right, and with neither the width stays null.
     */
    private fun parseLayoutPercents(layout: Map<*, *>?): LayoutPercents {
        // A missing layout leaves all four values null, whereas a layout map without top or left
        // yields 0 for them.
        if (layout == null) return LayoutPercents(null, null, null, null)

        val top = (layout["top"] as? Number)?.toFloat()
        val left = (layout["left"] as? Number)?.toFloat()
        val width = (layout["width"] as? Number)?.toFloat()
        val height = (layout["height"] as? Number)?.toFloat()
        val bottom = (layout["bottom"] as? Number)?.toFloat()
        val right = (layout["right"] as? Number)?.toFloat()

        val safeLeft = left ?: 0f
        val safeTop = top ?: 0f
        val safeWidth = width ?: right?.let { (100f - safeLeft - it).coerceAtLeast(0f) }
        val safeHeight = height ?: bottom?.let { (100f - safeTop - it).coerceAtLeast(0f) }

        return LayoutPercents(
            top = safeTop,
            left = safeLeft,
            width = safeWidth,
            height = safeHeight
        )
    }

    private data class LayoutPercents(
        val top: Float?,
        val left: Float?,
        val width: Float?,
        val height: Float?
    )

    /**
     * Keeps log lines short. A value of 16 characters or fewer is returned whole, a longer one
     * becomes its first 8 and last 8 characters joined by "...", and a blank one becomes
     * "<empty>".
     */
    private fun shortHash(value: String?): String {
        val normalized = value?.trim().orEmpty()
        if (normalized.isEmpty()) return "<empty>"
        return if (normalized.length <= 16) normalized else "${normalized.take(8)}...${normalized.takeLast(8)}"
    }

    /**
     * Non-map entries are skipped, non-numeric days are dropped, and a missing to or from becomes
     * an empty string. A daytime whose days list ends up empty is still kept.
     */
    private fun parseDaytimes(rawDaytimes: List<*>?): List<DayTime> {
        if (rawDaytimes == null) return emptyList()

        return rawDaytimes.mapNotNull { dayTimeItem ->
            (dayTimeItem as? Map<*, *>)?.let { dayTimeMap ->
                val days = (dayTimeMap["days"] as? List<*>)?.mapNotNull { (it as? Number)?.toInt() } ?: emptyList()
                val times = (dayTimeMap["times"] as? List<*>)?.mapNotNull { timeItem ->
                    (timeItem as? Map<*, *>)?.let { timeMap ->
                        TimeRange(
                            to = timeMap["to"] as? String ?: "",
                            from = timeMap["from"] as? String ?: ""
                        )
                    }
                } ?: emptyList()

                DayTime(days = days, times = times)
            }
        }
    }

    /**
     * The list form is checked first. Any other shape, or no dividers key at all, yields null.
     */
    private fun parseProgramDividers(item: Map<*, *>): Map<String, DividerConfig>? {
        // List of divider objects
        val dividersList = item["dividers"] as? List<*>
        if (dividersList != null) {
            return parseDividersList(dividersList)
        }

        // Single divider map
        val dividersMap = item["dividers"] as? Map<*, *>
        if (dividersMap != null) {
            return parseDividers(dividersMap)
        }

        return null
    }

    /**
     * Merges the maps in order, so a key repeated in a later map overwrites the earlier one. When
     * nothing parses, null is returned, which matches the no-dividers case.
     */
    private fun parseDividersList(rawList: List<*>): Map<String, DividerConfig>? {
        return rawList.mapNotNull { it as? Map<*, *> }
            .flatMap { parseDividers(it).entries }
            .associate { it.key to it.value }
            .takeIf { it.isNotEmpty() }
    }

    /**
     * Entries whose value is not a map are skipped. Use defaults to false and color to "#000000"
     * when absent or wrongly typed.
     */
    private fun parseDividers(dividersMap: Map<*, *>): Map<String, DividerConfig> {
        return dividersMap.mapNotNull { (key, value) ->
            if (value !is Map<*, *>) return@mapNotNull null

            val use = value["use"] as? Boolean ?: false
            val color = value["color"] as? String ?: "#000000"
            val linesList = value["lines"] as? List<*>
            val lines = parseLineCoordinates(linesList)

            key.toString() to DividerConfig(use, color, lines)
        }.toMap()
    }

    /**
     * Each line must have the shape [[x, y], [x, y]]; any other shape drops the whole line, while
     * a non-numeric coordinate inside a valid shape becomes 0.
     */
    private fun parseLineCoordinates(linesList: List<*>?): List<LineCoordinates> {
        if (linesList == null) return emptyList()
        return linesList.mapNotNull { line ->
            if (line !is List<*> || line.size != 2) return@mapNotNull null
            val start = line[0] as? List<*>
            val end = line[1] as? List<*>
            if (start == null || start.size != 2 || end == null || end.size != 2) return@mapNotNull null
            LineCoordinates(
                start = Point(
                    x = (start[0] as? Number)?.toFloat() ?: 0f,
                    y = (start[1] as? Number)?.toFloat() ?: 0f
                ),
                end = Point(
                    x = (end[0] as? Number)?.toFloat() ?: 0f,
                    y = (end[1] as? Number)?.toFloat() ?: 0f
                )
            )
        }
    }

    private fun Any?.numberOrString(defaultValue: String): String {
        return when (this) {
            is Number -> this.toString()
            is String -> this
            else -> defaultValue
        }
    }

    /**
     * Number 0 and 0.0 are false, "TRUE" and "1" are true, and any other string, such as "yes", is
     * false.
     */
    private fun Any?.truthyFlag(): Boolean {
        return when (this) {
            is Boolean -> this
            is Number -> this.toDouble() != 0.0
            is String -> this.equals("true", ignoreCase = true) || this == "1"
            else -> false
        }
    }
}
