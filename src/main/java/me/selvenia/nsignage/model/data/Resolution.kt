/*
 * Pairs a width with a height, both kept as String values rather than numbers.
 */
package me.selvenia.nsignage.model.data

data class Resolution(
    val width: String,
    val height: String
)
