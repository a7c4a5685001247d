/*
 * Holds one serial number string in an immutable data class.
 */
package me.selvenia.nsignage.model.data

data class AppVersionBody(
    val serial_no: String
)
