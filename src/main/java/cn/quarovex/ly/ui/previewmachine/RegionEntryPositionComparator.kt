/*
 * Orders region map entries by the key left*10000+top of their Rect: left 1, top 9000 (19000)
 * comes before left 2, top 50 (20050).
 */
package cn.quarovex.ly.ui.previewmachine

import android.graphics.Rect

internal class RegionEntryPositionComparator<T> : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val entryA = a as Map.Entry<*, Rect>
        val entryB = b as Map.Entry<*, Rect>
        return compareValues(entryA.value.left * 10000 + entryA.value.top, entryB.value.left * 10000 + entryB.value.top)
    }
}
