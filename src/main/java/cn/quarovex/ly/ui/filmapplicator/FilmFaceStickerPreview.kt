/*
 * Bundles a bitmap with the face rectangles that stickers are placed on.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.graphics.Bitmap
import android.graphics.RectF

data class FilmFaceStickerPreview(
    val bitmap: Bitmap,
    val faceRects: List<RectF>,
)
