/*
 * Carries a single serial number string as an immutable value.
 */
package me.selvenia.nsignage.model.data

data class ProgramListBody(
    val serial_no: String
)
