/*
 * Immutable state for an emboss watermark screen: text, canvas size, spacing, stroke, bevel and
 * gray levels, the stamp list, bitmaps, and processing and error status.
 */
package cn.quarovex.ly.ui.embosswatermark

import android.graphics.Bitmap
import watermark.Stamp
import watermark.StampDefaults
import watermark.WatermarkMode

/**
 * The stamp list must never be empty, because activeStamp falls back to stamps.first(), which
 * throws NoSuchElementException on an empty list; the default holds one stamp.
 */
data class EmbossWatermarkState(
    val mode: WatermarkMode = WatermarkMode.Stamp,
    val text: String = "示例水印",
    val canvasWidth: Int = 2000,
    val canvasHeight: Int = 2000,
    val exportScale: Int = 1,
    val fontSize: Int = 20,
    val gapX: Int = 2,
    val gapY: Int = 2,
    val marginX: Int = 0,
    val marginY: Int = 0,
    val stroke: Int = 1,
    val bevel: Int = 2,
    val strength: Int = 160,
    val opacity: Int = 82,
    val outputBackgroundGray: Int = 178,
    val stampBackgroundGray: Int = 150,
    val stamps: List<Stamp> = listOf(StampDefaults.defaultStamp()),
    val activeStampId: String? = null,
    val previewBitmap: Bitmap? = null,
    val resultBitmap: Bitmap? = null,
    val processing: Boolean = false,
    val saved: Boolean = false,
    val errorMsg: String? = null,
) {
    // Falls back to the first stamp when no stamp matches the active id
    val activeStamp: Stamp
        get() = stamps.firstOrNull { it.id == activeStampId } ?: stamps.first()
}
