/*
 * Wraps a single serial number string, compared by value rather than identity.
 */
package me.selvenia.nsignage.model.data

data class DeviceCheckBody(
    val serial_number: String
)
