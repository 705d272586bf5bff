/*
 * Stored bitmap form: the width, the height and the PNG bytes as Base64 text.
 */
package cn.quarovex.ly.ui.manualcomposition

internal data class EncodedBitmapDto(
    val width: Int,
    val height: Int,
    val pngBase64: String
)
