/*
 * Decodes a batch of picked images into new composition layers and appends them to the view
 * model's state. Each layer starts centered and is scaled against the base bitmap. run reads and
 * writes the model's state directly, and calls recordHistory only once at least one layer has
 * loaded. Any exception outside the per-image loading is logged and turned into an error message
 * in the state.
 */
package cn.quarovex.ly.ui.manualcomposition

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import cn.quarovex.ly.util.AppUtils
import cn.quarovex.ly.util.MediaExport

internal class AddLayersAction(
    private val uris: List<Uri>,
    private val model: ManualCompositionViewModel,
    private val context: Context,
    private val base: Bitmap,
) {
    fun run() {
        try {
            // Images that fail to load are skipped. An error is only shown when none of them load.
            val layers = uris.mapIndexedNotNull { index, uri ->
                runCatching {
                    val bitmap = MediaExport.decodeBitmap(context, uri, 2048) ?: return@mapIndexedNotNull null
                    // A null decode result skips this URI just like a thrown exception does. The
                    // fallback name counts past the existing layers by index: with 3 layers
                    // present, the URI at index 1 becomes "图层 5". Skipped URIs still use up an
                    // index, so the numbers can have gaps.
                    CompositionLayer(
                        name = MediaExport.displayName(context, uri) ?: "图层 ${model.state.value.layers.size + index + 1}",
                        bitmap = bitmap,
                        thumbnail = ManualCompositionViewModel.createThumbnail(bitmap = bitmap, size = ManualCompositionViewModel.THUMBNAIL_SIZE),
                        centerXRatio = 0.5f,
                        centerYRatio = 0.5f,
                        scale = ManualCompositionViewModel.defaultLayerScale(baseBitmap = base, layerBitmap = bitmap),
                        blendMode = ManualCompositionViewModel.DEFAULT_LAYER_BLEND,
                    )
                }.getOrNull()
            }
            // No history entry is recorded and the layer list stays unchanged; only the error is
            // set.
            if (layers.isEmpty()) {
                model._state.value = model.state.value.copy(error = "未能加载任何图层")
                return
            }
            model.recordHistory()
            // New layers go on top of the existing ones, and the last imported layer becomes the
            // only selection.
            val updatedLayers = model.state.value.layers + layers
            // Results are cleared because earlier composite outputs no longer reflect the layer
            // list, and any earlier error is cleared too.
            model._state.value = model.state.value.copy(
                layers = updatedLayers,
                selectedLayerId = layers.last().id,
                selectedLayerIds = setOf(layers.last().id),
                results = emptyList(),
                error = null,
            )
        } catch (error: Exception) {
            AppUtils.logError("manual_composition", "导入图层失败", null, error)
            model._state.value = model.state.value.copy(
                error = AppUtils.errorMessage("导入图层失败", error),
            )
        }
    }
}
