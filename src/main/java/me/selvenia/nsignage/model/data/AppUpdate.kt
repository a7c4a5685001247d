/*
 * Immutable record of an app update: apk string, mandatory flag, version text.
 */
package me.selvenia.nsignage.model.data

data class AppUpdate(
    val apk: String,
    val mandatory: Boolean,
    val app_version: String
)
