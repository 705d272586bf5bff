/*
 * Holds an image's width and height together with its encoded string form.
 */
package cn.quarovex.ly.ui.previewmachine

internal data class EncodedBitmapDto(
    val width: Int,
    val height: Int,
    val pngBase64: String
)
