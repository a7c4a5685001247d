/*
 * Sorts files oldest first by last-modified time; missing or unreadable files report 0.
 */
package me.selvenia.nsignage.manager.content

import java.io.File
import kotlin.comparisons.compareValues

internal class OldestImagesComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        return compareValues(o1.lastModified(), o2.lastModified())
    }
}
