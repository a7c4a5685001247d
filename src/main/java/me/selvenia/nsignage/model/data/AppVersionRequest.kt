/*
 * Carries only a serial number for an app version request.
 */
package me.selvenia.nsignage.model.data

data class AppVersionRequest(
    val serial_no: String
)
