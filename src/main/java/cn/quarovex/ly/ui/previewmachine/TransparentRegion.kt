/*
 * Describes one region by label and Rect bounds, with an optional alphaMask.
 */
package cn.quarovex.ly.ui.previewmachine

import android.graphics.Rect

data class TransparentRegion(
    val label: Int,
    val bounds: Rect,
    val alphaMask: RegionAlphaMask? = null,
)
