package me.selvenia.nsignage.helper

import me.selvenia.nsignage.model.data.Playable
import me.selvenia.nsignage.model.data.PlayableType

/**
 * Check if this playable is from a program (regardless of specific program type)
 */
fun Playable.isFromProgram(): Boolean {
    // Requires a positive programId as well as a program type. A programId of 0 or below always
    // returns false.
    return this.programId > 0 && (this.programType == "program" || this.programType == "program-template")
}

/**
 * Get the program ID (safe alias for programId)
 */
fun Playable.getProgramId(): Int {
    return this.programId
}

/**
 * Check if this is a content item (not a program)
 */
fun Playable.isDirectContent(): Boolean {
    return this.programType == "content" && this.playableType == PlayableType.SIMPLE_CONTENT
}

/**
 * Check if this is a template item
 */
fun Playable.isDirectTemplate(): Boolean {
    return this.programType == "template" && this.playableType == PlayableType.TEMPLATE_LAYOUT
}

/**
 * Check if this is a playlist
 */
fun Playable.isDirectPlaylist(): Boolean {
    // Playlists and direct content share SIMPLE_CONTENT, so only programType tells them apart.
    return this.programType == "playlist" && this.playableType == PlayableType.SIMPLE_CONTENT
}
