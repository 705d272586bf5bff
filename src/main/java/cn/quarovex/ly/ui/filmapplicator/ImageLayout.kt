package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * Top-left corner and size of the image as placed; file-private.
 */
private data class ImageLayout(
    val topLeft: Offset,
    val size: Size,
)
