/*
 * Turns a list of signage programs into ordered playable lists for a main display and a secondary
 * display, and keeps the latest programs and lists in one shared instance. setPrograms is the
 * entry point. It stores the programs, sends each program's first content section through
 * createPlayableList for the main display and its second section for the secondary display, then
 * notifies registered listeners on the main thread. createPlayableList chooses between one
 * playable per content item and a single template-layout playable. Getters and
 * collectActiveContentFileNames read whatever the last setPrograms call left, and cleanup resets
 * it.
 */
package me.selvenia.nsignage.manager.content

import android.content.Context
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import me.selvenia.nsignage.model.data.ContentItem
import me.selvenia.nsignage.model.data.DisplayType
import me.selvenia.nsignage.model.data.DividerConfig
import me.selvenia.nsignage.model.data.ElementPosition
import me.selvenia.nsignage.model.data.Playable
import me.selvenia.nsignage.model.data.PlayableType
import me.selvenia.nsignage.model.data.Program
import me.selvenia.nsignage.model.data.ProgramContent
import me.selvenia.nsignage.model.data.TemplateElement
import me.selvenia.nsignage.model.data.TemplateLayout

/**
 * Stores the application context rather than the caller's context, so the singleton does not keep
 * an Activity alive.
 */
class PlayableListManager private constructor(private val context: Context) {
    
    companion object {
        /**
         * Volatile, so a thread that skips the synchronized block in getInstance still sees a
         * fully published instance.
         */
        @Volatile
        private var INSTANCE: PlayableListManager? = null
        private const val TAG = "PlayableListManager"
        
        /**
         * Double-checked locking. The first null check avoids locking once the instance exists.
         * The second check, inside synchronized, stops two threads that both saw null from each
         * creating an instance.
         */
        fun getInstance(context: Context): PlayableListManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: PlayableListManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
        
        /**
         * Empties the current instance and then drops it, so the next getInstance call builds a
         * fresh manager. Anyone still holding the old reference keeps an emptied object.
         */
        fun cleanup() {
            INSTANCE?.cleanup()
            INSTANCE = null
        }
    }
    
    // Store all programs and their generated playables
    private var allPrograms: List<Program> = emptyList()
    
    // Separate playable lists for each display
    private var mainDisplayPlayables: List<Playable> = emptyList()
    /**
     * setPrograms replaces this list rather than mutating it, so a list already returned by a
     * getter keeps the contents it had when it was fetched.
     */
    private var secondaryDisplayPlayables: List<Playable> = emptyList()
    
    // Change listener for playable list updates
    private val onPlayableListChangedListeners = mutableListOf<() -> Unit>()
    
    /**
     * Generate playables from a list of programs
     */
    fun buildPlayablesFromPrograms(programs: List<Program>): List<Playable> {
        // Builds one combined list without touching stored state or notifying listeners. For each
        // program, its main playables come directly before its secondary ones, whereas setPrograms
        // splits them into two separate lists.
        val allPlayables = mutableListOf<Playable>()
        
        // Only the first two content sections are read; any section past the second never becomes
        // a playable.
        programs.forEach { program ->
            // Process main display content (position 1)
            if (program.programContents.isNotEmpty()) {
                val mainContent = program.programContents[0]
                val mainPlayables = createPlayableList(
                    programContent = mainContent,
                    displayType = DisplayType.MAIN,
                    interval = program.interval,
                    program = program
                )
                allPlayables.addAll(mainPlayables)
            }
            
            // Process secondary display content (position 2) if it exists
            if (program.programContents.size > 1) {
                val secondaryContent = program.programContents[1]
                val secondaryPlayables = createPlayableList(
                    programContent = secondaryContent,
                    displayType = DisplayType.SECONDARY,
                    interval = program.interval,
                    program = program
                )
                allPlayables.addAll(secondaryPlayables)
            }
        }
        
        return allPlayables
    }
    
    fun setPrograms(programs: List<Program>) {
        // Stored before building, so getAllPrograms and collectActiveContentFileNames reflect this
        // call even when a program yields no playables.
        allPrograms = programs
        Log.d(TAG, "Set ${programs.size} programs for playback")
        
        // Generate main display playables
        val mainPlayables = programs.flatMap { program ->
            Log.d(TAG, "Processing ACTIVE program: ${program.program_name}, type: ${program.type}, contents: ${program.programContents.size}")
            // A program with no content sections contributes nothing to either display instead of
            // failing on index 0.
            if (program.programContents.isNotEmpty()) {
                createPlayableList(
                    programContent = program.programContents[0],
                    displayType = DisplayType.MAIN,
                    interval = program.interval,
                    program = program
                )
            } else {
                emptyList()
            }
        }
        mainDisplayPlayables = mainPlayables
        
        // Generate secondary display playables
        val secondaryPlayables = programs.flatMap { program ->
            Log.d(TAG, "Processing ACTIVE program for secondary: ${program.program_name}, type: ${program.type}, contents: ${program.programContents.size}")
            // A program with a single section adds nothing here, so the secondary list can be
            // shorter than the main list or empty.
            if (program.programContents.size > 1) {
                val secondaryContent = program.programContents[1]
                val contentIds = secondaryContent.contentIds
                Log.d(TAG, "Secondary content has ${contentIds.size} items: ${contentIds.map { "${it.type}:${it.file_name}" }}")
                createPlayableList(
                    programContent = secondaryContent,
                    displayType = DisplayType.SECONDARY,
                    interval = program.interval,
                    program = program
                )
            } else {
                Log.d(TAG, "Program has only ${program.programContents.size} content sections, skipping secondary")
                emptyList()
            }
        }
        secondaryDisplayPlayables = secondaryPlayables
        
        Log.d(TAG, "Main display playables: ${mainDisplayPlayables.size}")
        Log.d(TAG, "Secondary display playables: ${secondaryDisplayPlayables.size}")
        
        // Log every playable for debugging
        mainDisplayPlayables.forEachIndexed { index, playable ->
            Log.d(TAG, "Main playable $index: ${playable.playableType}, id: ${playable.id}, programId: ${playable.programId}")
        }
        secondaryDisplayPlayables.forEachIndexed { index, playable ->
            Log.d(TAG, "Secondary playable $index: ${playable.playableType}, id: ${playable.id}, programId: ${playable.programId}")
        }
        
        // Notify listeners of playable list update
        CoroutineScope(Dispatchers.Main).launch {
            // Listeners run later on the main thread through a new scope, so they can fire after
            // setPrograms has returned. A listener that throws is logged, and the remaining
            // listeners still run.
            onPlayableListChangedListeners.forEach { listener ->
                try {
                    listener()
                } catch (e: Exception) {
                    Log.e(TAG, "Error notifying listener", e)
                }
            }
        }
    }
    
    /**
     * Get all programs
     */
    fun getAllPrograms(): List<Program> {
        return allPrograms
    }
    
    /**
     * Get playables for main display
     */
    fun getMainDisplayPlayables(): List<Playable> {
        return mainDisplayPlayables
    }
    
    /**
     * Get playables for secondary display
     */
    fun getSecondaryDisplayPlayables(): List<Playable> {
        return secondaryDisplayPlayables
    }
    
    private fun createPlayableList(
        programContent: ProgramContent,
        displayType: DisplayType,
        interval: String,
        program: Program
    ): List<Playable> {
        // Check content to determine if we need template layout or simple content
        val hasPlaylistContent = programContent.contentIds.any { it.type == "playlist" }
        // Both flags look across all items in the section, so a single playlist item anywhere
        // changes how the whole section is handled.
        val hasTemplateInContent = programContent.contentIds.any { it.type == "template" }
        
        Log.d(TAG, "Creating playable list for $displayType: hasPlaylist=$hasPlaylistContent, hasTemplate=$hasTemplateInContent, programType=${program.type}")
        
        // Branch order matters, because the playlist check overrides program type. Example: type
        // "template" with items [template, playlist] produces two simple playables rather than a
        // layout. Type strings are compared case-sensitively.
        return when {
            // If content contains playlist items, use simple content handling regardless of program type
            hasPlaylistContent -> {
                createSimplePlayable(
                    programContent = programContent,
                    displayType = displayType,
                    interval = interval,
                    program = program
                )
            }
            // For template type programs, create template layout
            program.type == "template" -> {
                // listOfNotNull turns a null from createTemplatePlayable into an empty list. A
                // template program with no accepted template items therefore contributes no
                // playables.
                listOfNotNull(
                    createTemplatePlayable(
                        programContent = programContent,
                        displayType = displayType,
                        interval = interval,
                        program = program
                    )
                )
            }
            // For program type programs, only create template layout if hasTemplate is true AND content has templates
            program.type == "program" -> {
                // Both conditions must hold. If hasTemplate is true but there are no template
                // items, or template items exist but hasTemplate is false, the section falls back
                // to one playable per item.
                if (program.hasTemplate && hasTemplateInContent) {
                    listOfNotNull(
                        createTemplatePlayable(
                            programContent = programContent,
                            displayType = displayType,
                            interval = interval,
                            program = program
                        )
                    )
                } else {
                    createSimplePlayable(
                        programContent = programContent,
                        displayType = displayType,
                        interval = interval,
                        program = program
                    )
                }
            }
            // For program-template type programs, create template layout if content has templates
            program.type == "program-template" -> {
                if (hasTemplateInContent) {
                    listOfNotNull(
                        createTemplatePlayable(
                            programContent = programContent,
                            displayType = displayType,
                            interval = interval,
                            program = program
                        )
                    )
                } else {
                    createSimplePlayable(
                        programContent = programContent,
                        displayType = displayType,
                        interval = interval,
                        program = program
                    )
                }
            }
            // For content type programs, use simple content handling
            program.type == "content" -> {
                createSimplePlayable(
                    programContent = programContent,
                    displayType = displayType,
                    interval = interval,
                    program = program
                )
            }
            // For playlist type programs, handle like content
            program.type == "playlist" -> {
                createSimplePlayable(
                    programContent = programContent,
                    displayType = displayType,
                    interval = interval,
                    program = program
                )
            }
            else -> {
                // Any other type yields no playables and only a warning, so that program
                // disappears from both displays.
                Log.w(TAG, "Unknown program type: ${program.type}")
                emptyList()
            }
        }
    }
    
    private fun createSimplePlayable(
        programContent: ProgramContent,
        displayType: DisplayType,
        interval: String,
        program: Program
    ): List<Playable> {
        // Only media types starting with image/ or video/ must pass the checksum check, and other
        // types are kept even without a checksum. An omitted item leaves no gap in the list.
        val playables = mutableListOf<Playable>()
        
        // Create one playable per content item, skipping media without a valid checksum
        programContent.contentIds.forEach { contentItem ->
            val playable = if (requiresChecksumForMedia(contentItem.media_type) &&
                !hasValidExpectedChecksum(contentItem.check_sum, contentItem.checksum_algorithm)
            ) {
                Log.w(
                    TAG,
                    "CHECKSUM_OMIT content_id=${contentItem.content_id} file=${contentItem.file_name}"
                )
                // Null marks the item as omitted. Otherwise the id has the form
                // playable_<display>_<content_id>_<position>, so the same item on both displays
                // gets distinct ids. Durations are seconds strings scaled to milliseconds: "7.5"
                // gives 7500, and a null or unparsable value gives 0. An interval of "10" gives
                // 10000.
                null
            } else Playable(
                id = "playable_${displayType.name}_${contentItem.content_id}_${contentItem.position}",
                displayType = displayType,
                contentItem = contentItem,
                templateLayout = null,
                duration = (contentItem.duration?.toFloatOrNull() ?: 0f).times(1000).toLong(), // Convert seconds to milliseconds
                interval = ((interval.toDoubleOrNull() ?: 0.0) * 1000).toLong(), // Convert seconds to milliseconds
                playableType = PlayableType.SIMPLE_CONTENT,
                programId = program.program_id,
                programType = program.type
            )
            playable?.let { playables.add(it) }
        }
        
        return playables
    }
    
    private fun createTemplatePlayable(
        programContent: ProgramContent,
        displayType: DisplayType,
        interval: String,
        program: Program
    ): Playable? {
        Log.d(TAG, "Creating template playable for display: $displayType")
        Log.d(TAG, "Program content has ${programContent.contentIds.size} content items")
        
        val elements = mutableListOf<TemplateElement>()
        // Only accepted template items become elements. The first accepted item supplies the
        // layout's templateId and duration.
        var firstElementItem: ContentItem? = null
        
        // Convert content items to template elements
        programContent.contentIds.forEach { contentItem ->
            Log.d(TAG, "Processing content item: ${contentItem.content_id}, type: ${contentItem.type}")
            // Only process content items with type "template"
            if (contentItem.type == "template") {
                // Uses the same checksum rule as createSimplePlayable. A rejected template item is
                // left out of the layout, while the other elements are kept.
                if (requiresChecksumForMedia(contentItem.media_type) &&
                    !hasValidExpectedChecksum(contentItem.check_sum, contentItem.checksum_algorithm)
                ) {
                    Log.w(
                        TAG,
                        "CHECKSUM_OMIT template content_id=${contentItem.content_id} file=${contentItem.file_name}"
                    )
                } else {
                    Log.d(TAG, "Creating template element for content: ${contentItem.file_name}")
                    // Missing geometry defaults to top 0, left 0, width 100 and height 100. The
                    // element duration uses the same seconds-to-milliseconds conversion, so "5"
                    // gives 5000.
                    val element = TemplateElement(
                        contentId = contentItem.content_id,
                        mediaUrl = contentItem.media_url,
                        mediaType = contentItem.media_type,
                        fileName = contentItem.file_name,
                        checkSum = contentItem.check_sum,
                        checksumAlgorithm = contentItem.checksum_algorithm,
                        position = ElementPosition(
                            top = contentItem.top ?: 0f,
                            left = contentItem.left ?: 0f,
                            width = contentItem.width ?: 100f,
                            height = contentItem.height ?: 100f
                        ),
                        duration = (contentItem.duration?.toFloatOrNull() ?: 0f).times(1000).toLong()
                    )
                    elements.add(element)
                    // Set only once, so later items never replace the first accepted item as the
                    // source of templateId and duration.
                    if (firstElementItem == null) firstElementItem = contentItem
                }
            } else {
                Log.d(TAG, "Skipping non-template content item: ${contentItem.type}")
            }
        }
        
        Log.d(TAG, "Found ${elements.size} template elements")
        
        // When no template item survives, null goes back to createPlayableList, where
        // listOfNotNull drops it.
        if (elements.isEmpty()) {
            Log.w(TAG, "No template elements found in program content")
            return null
        }
        
        // Assuming all elements belong to the same template
        val templateId = firstElementItem?.template_id ?: 0
        // The layout's duration is the first accepted element's duration, not a sum. Example:
        // elements of "5" and "10" seconds give a 5000 ms layout. templateId falls back to 0 when
        // that item has no template_id.
        val templateDuration = (firstElementItem?.duration?.toFloatOrNull() ?: 0f).times(1000).toLong() // Convert seconds to milliseconds

        // Divider settings are looked up by display, with "1" for main and "2" for secondary. A
        // missing dividers map or a missing key leaves dividerConfig null.
        val positionKey = when (displayType) {
            DisplayType.MAIN -> "1"
            DisplayType.SECONDARY -> "2"
        }
        val dividerConfig = programContent.dividers?.get(positionKey)

        Log.d(TAG, "Creating template playable with ${elements.size} elements, templateId: $templateId, duration: ${templateDuration}s")
        
        // The id holds only the display and templateId. Two programs that use the same template on
        // one display therefore produce equal ids.
        return Playable(
            id = "template_${displayType.name}_${templateId}",
            displayType = displayType,
            contentItem = null,
            templateLayout = TemplateLayout(
                templateId = templateId,
                elements = elements,
                duration = templateDuration,
                dividerConfig = dividerConfig
            ),
            duration = templateDuration,
            interval = ((interval.toDoubleOrNull() ?: 0.0) * 1000).toLong(), // Convert seconds to milliseconds
            playableType = PlayableType.TEMPLATE_LAYOUT,
            programId = program.program_id,
            programType = program.type
        )
    }
    
    /**
     * Set listener for playable list changes
     */
    fun setOnPlayableListChangedListener(listener: (() -> Unit)?) {
        // Ignores null and any listener already registered, compared by equals. Registering the
        // same function object twice therefore adds it only once.
        if (listener != null && !onPlayableListChangedListeners.contains(listener)) {
            onPlayableListChangedListeners.add(listener)
            Log.d(TAG, "Added listener, total listeners: ${onPlayableListChangedListeners.size}")
        }
    }
    
    /**
     * Remove a listener
     */
    fun removeOnPlayableListChangedListener(listener: (() -> Unit)?) {
        if (listener != null) {
            // Removes at most one matching entry. Null is ignored, and removing a listener that
            // was never registered leaves the list unchanged.
            onPlayableListChangedListeners.remove(listener)
            Log.d(TAG, "Removed listener, total listeners: ${onPlayableListChangedListeners.size}")
        }
    }
    
    /**
     * Clean up resources
     */
    fun cleanup() {
        // Empties all state but does not clear the singleton reference; the companion cleanup does
        // that afterwards.
        onPlayableListChangedListeners.clear()
        allPrograms = emptyList()
        mainDisplayPlayables = emptyList()
        secondaryDisplayPlayables = emptyList()
    }

    /**
     * The prefix match is case-sensitive, so a media type of "Video/mp4" needs no checksum.
     */
    private fun requiresChecksumForMedia(mediaType: String): Boolean {
        return mediaType.startsWith("video/") || mediaType.startsWith("image/")
    }

    /**
     * Accepts only a trimmed 64-digit hexadecimal string, which is the length of a SHA-256 digest.
     * The algorithm must be missing, blank, or sha256 in any letter case. Example: a 64-digit hex
     * value with " SHA256 " passes, while a 40-digit value or the algorithm "md5" fails.
     */
    private fun hasValidExpectedChecksum(checksum: String?, algorithm: String?): Boolean {
        val normalizedChecksum = checksum?.trim().orEmpty()
        if (normalizedChecksum.isEmpty()) return false
        if (!Regex("^[0-9a-fA-F]{64}$").matches(normalizedChecksum)) return false

        val normalizedAlgorithm = algorithm?.trim()?.lowercase().orEmpty()
        return normalizedAlgorithm.isEmpty() || normalizedAlgorithm == "sha256"
    }
    
    // Properties for easy access
    val totalPrograms: Int
        get() = allPrograms.size

    fun collectActiveContentFileNames(): Set<String> {
        // An insertion-ordered set removes duplicates and keeps names in the order they were first
        // seen.
        val activeFileNames = linkedSetOf<String>()

        // Walks every section of every stored program, including sections past the second and
        // items dropped by the checksum check, so their files also count as active.
        allPrograms.forEach { program ->
            program.programContents.forEach { programContent ->
                programContent.contentIds.forEach { contentItem ->
                    if (!contentItem.file_name.isNullOrBlank()) {
                        activeFileNames += contentItem.file_name
                    }
                }
            }
        }

        (mainDisplayPlayables + secondaryDisplayPlayables).forEach { playable ->
            playable.contentItem?.file_name?.takeIf { it.isNotBlank() }?.let { activeFileNames += it }
            // Names from the current playables and their template elements are added as well. Any
            // name already collected is kept only once by the set, and blank or null names are
            // skipped.
            playable.templateLayout?.elements?.forEach { element ->
                if (!element.fileName.isNullOrBlank()) {
                    activeFileNames += element.fileName
                }
            }
        }

        return activeFileNames
    }
}
