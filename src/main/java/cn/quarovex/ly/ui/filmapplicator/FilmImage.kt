/*
 * Immutable record of one loaded film image: source, thumbnail and original dimensions.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.graphics.Bitmap
import android.net.Uri

data class FilmImage(
    val id: String,
    val uri: Uri,
    val thumbnail: Bitmap,
    val width: Int,
    val height: Int
)
