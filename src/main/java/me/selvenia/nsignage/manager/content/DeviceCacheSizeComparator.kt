/*
 * Orders device cache entries by size_bytes from largest to smallest, because the arguments to
 * compareValues are swapped.
 */
package me.selvenia.nsignage.manager.content

import kotlin.comparisons.compareValues
import me.selvenia.nsignage.model.data.DeviceCacheListEntry

internal class DeviceCacheSizeComparator : Comparator<DeviceCacheListEntry> {
    override fun compare(left: DeviceCacheListEntry, right: DeviceCacheListEntry): Int {
        return compareValues(right.size_bytes, left.size_bytes)
    }
}
