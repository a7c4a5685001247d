/*
 * Groups content items with an optional map of divider settings keyed by string, null by default.
 */
package me.selvenia.nsignage.model.data

data class ProgramContent(
    val contentIds: List<ContentItem>,
    val dividers: Map<String, DividerConfig>? = null
)
