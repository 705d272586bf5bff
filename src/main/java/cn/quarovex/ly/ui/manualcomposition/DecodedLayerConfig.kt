/*
 * One layer restored by ManualCompositionCodec.decode. Its bitmap is already decoded from PNG, and
 * the placement, transform, opacity, blend and flag values are copied from the JSON unchanged.
 */
package cn.quarovex.ly.ui.manualcomposition

import android.graphics.Bitmap

data class DecodedLayerConfig(
    val id: String,
    val name: String,
    val bitmap: Bitmap,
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
