/*
 * Holds one serial number string; two instances are equal when strings match.
 */
package me.selvenia.nsignage.model.data

data class UpdateCompleteBody(
    val serial_no: String
)
