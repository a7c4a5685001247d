/*
 * Holds a single serial number string and nothing else.
 */
package me.selvenia.nsignage.model.data

data class ProgramListRequest(
    val serial_no: String
)
