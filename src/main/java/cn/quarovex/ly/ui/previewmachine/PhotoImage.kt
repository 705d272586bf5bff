/*
 * Holds one photo's id, source URI, thumbnail bitmap, width and height.
 */
package cn.quarovex.ly.ui.previewmachine

import android.graphics.Bitmap
import android.net.Uri

data class PhotoImage(
    val id: String,
    val uri: Uri,
    val thumbnail: Bitmap,
    val width: Int,
    val height: Int,
)
