/*
 * Closed set of two display roles, MAIN and SECONDARY.
 */
package me.selvenia.nsignage.model.data

enum class DisplayType { MAIN, SECONDARY }
