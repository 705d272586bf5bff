/*
 * Bundles a manual composition's settings: a base bitmap, which may be null, and the layer
 * configurations.
 */
package cn.quarovex.ly.ui.manualcomposition

internal data class ManualCompositionConfigDto(
    val baseImage: EncodedBitmapDto?, val layers: List<LayerConfigDto>,
)
