/*
 * JSON form of one layer, written by ManualCompositionCodec.encode. It matches DecodedLayerConfig
 * field for field, except that the bitmap is an EncodedBitmapDto.
 */
package cn.quarovex.ly.ui.manualcomposition

internal data class LayerConfigDto(
    val id: String,
    val name: String,
    val bitmap: EncodedBitmapDto,
    val centerXRatio: Float,
    val centerYRatio: Float,
    val scale: Float,
    val rotationDegrees: Float,
    val opacity: Int,
    val blendMode: String,
    val visible: Boolean,
    val locked: Boolean,
    val flipHorizontal: Boolean,
    val flipVertical: Boolean,
    val posterizeLevels: Int
)
