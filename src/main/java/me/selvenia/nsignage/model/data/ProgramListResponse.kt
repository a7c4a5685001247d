/*
 * Pairs a status string with a list of Any, so readers must check or cast each element.
 */
package me.selvenia.nsignage.model.data

data class ProgramListResponse(
    val status: String,
    val data: List<Any>
)
