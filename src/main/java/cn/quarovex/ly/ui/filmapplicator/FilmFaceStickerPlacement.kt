/*
 * Holds one face's sticker layout as built by placements, with sanitized settings.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.graphics.RectF

data class FilmFaceStickerPlacement(
    val faceIndex: Int,
    val faceRect: RectF,
    val contentRect: RectF,
    val imageRect: RectF,
    val settings: FilmFaceStickerSettings,
)
