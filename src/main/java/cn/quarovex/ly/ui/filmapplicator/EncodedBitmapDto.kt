/*
 * Immutable value pairing pixel dimensions with a Base64 PNG string.
 */
package cn.quarovex.ly.ui.filmapplicator

internal data class EncodedBitmapDto(
  val width: Int,
  val height: Int,
  val pngBase64: String,
)
