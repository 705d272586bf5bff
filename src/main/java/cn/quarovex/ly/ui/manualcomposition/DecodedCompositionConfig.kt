/*
 * Returned by ManualCompositionCodec.decode. It pairs an optional base bitmap with the restored
 * layers.
 */
package cn.quarovex.ly.ui.manualcomposition

import android.graphics.Bitmap

data class DecodedCompositionConfig(
    val baseBitmap: Bitmap?,
    val layers: List<DecodedLayerConfig>
)
