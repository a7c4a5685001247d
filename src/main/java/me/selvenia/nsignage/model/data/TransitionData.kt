/*
 * Holds a playback transition record with content, program, playlist and template ids, a serial
 * number and a timestamp.
 */
package me.selvenia.nsignage.model.data

data class TransitionData (
    val status : String,
    val content_id : Int,
    val program_id : Int,
    val playlist_id : Int,
    val template_id : Int,
    val serial_no : String,
    val timestamp: Long
)
