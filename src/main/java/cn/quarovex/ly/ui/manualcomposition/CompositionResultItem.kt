/*
 * Holds a full bitmap, its thumbnail and a selected flag that defaults to false.
 */
package cn.quarovex.ly.ui.manualcomposition

import android.graphics.Bitmap

data class CompositionResultItem(
    val bitmap: Bitmap,
    val thumbnail: Bitmap,
    val selected: Boolean = false
)
