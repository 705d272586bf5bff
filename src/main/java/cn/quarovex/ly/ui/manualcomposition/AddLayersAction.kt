package cn.quarovex.ly.ui.manualcomposition

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import cn.quarovex.ly.util.AppLogger3
import cn.quarovex.ly.util.BitmapLoader

private class AddLayersAction(
    private val uris: List<Uri>,
    private val model: ManualCompositionViewModel,
    private val context: Context,
    private val base: Bitmap,
) {
    fun run() {
        try {
            // Images that fail to load are skipped
            val layers = uris.mapIndexedNotNull { index, uri ->
                runCatching {
                    val bitmap = BitmapLoader.loadBitmap(context, uri, 2048)
                    CompositionLayer(
                        name = "水印图层 ${model.state.value.layers.size + index + 1}",
                        bitmap = bitmap,
                        thumbnail = ManualCompositionViewModel.createThumbnail(bitmap = bitmap, maxEdge = 300),
                        centerXRatio = 0.5f,
                        centerYRatio = 0.5f,
                        scale = ManualCompositionViewModel.defaultLayerScale(baseBitmap = base, overlayBitmap = bitmap),
                        blendMode = "overlay",
                    )
                }.getOrNull()
            }
            // If every image fails to load, state is left unchanged and no error is shown.
            if (layers.isNotEmpty()) {
                // New layers go in front of the existing ones, and the last imported layer becomes
                // the selection.
                val updatedLayers = layers + model.state.value.layers
                model._state.value = model.state.value.copy(
                    layers = updatedLayers,
                    selectedLayerId = layers.last().id,
                    snapGuides = emptyList(),
                    isDragging = false,
                )
            }
        } catch (error: Exception) {
            AppLogger3.logError("manual_composition", "导入水印图失败", error = error)
            model._state.value = model.state.value.copy(
                errorMessage = AppLogger3.formatError("导入水印图失败", error),
            )
        }
    }
}
