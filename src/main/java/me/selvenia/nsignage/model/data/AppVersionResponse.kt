/*
 * Wraps a status string and a list of AppVersionData records that may be null.
 */
package me.selvenia.nsignage.model.data

data class AppVersionResponse(
    val status: String,
    val data: List<AppVersionData>?
)
