/*
 * Pairs a status string with an integer data value that may be null.
 */
package me.selvenia.nsignage.model.data

data class UpdateCompleteResponse(
    val status: String,
    val data: Int?
)
