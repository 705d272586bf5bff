package cn.quarovex.ly.ui.manualcomposition

import android.content.Context
import android.net.Uri
import cn.quarovex.ly.ui.filmapplicator.BLEND_MODE_OPTIONS
import cn.quarovex.ly.util.AppLogger3

private class ImportConfigAction(
    private val context: Context,
    private val uri: Uri,
    private val model: ManualCompositionViewModel,
) {
    fun run() {
        try {
            // A null stream becomes an exception, which is reported through the same import error
            // path below.
            val json = AppLogger3.bytesToText((context.contentResolver.openInputStream(uri)
                ?: error("无法读取文件")).use { it.readBytes() })
            val config = ManualCompositionCodec.decode(json)
            // Layer ids come from the file so the selection can refer to them.
            val layers = config.layers.map { layer ->
                CompositionLayer(
                    id = layer.id,
                    name = layer.name,
                    bitmap = layer.bitmap,
                    thumbnail = ManualCompositionViewModel.createThumbnail(bitmap = layer.bitmap, maxEdge = 300),
                    centerXRatio = layer.centerXRatio,
                    centerYRatio = layer.centerYRatio,
                    scale = layer.scale,
                    rotationDegrees = layer.rotationDegrees,
                    opacity = layer.opacity,
                    // Unknown blend modes fall back to overlay
                    blendMode = layer.blendMode.takeIf { blendMode -> BLEND_MODE_OPTIONS.any { it.value == blendMode } } ?: "overlay",
                    visible = layer.visible,
                    locked = layer.locked,
                )
            }
            // Replaces the base and every layer at once. The first layer is selected in both
            // selection fields, or nothing if the config has no layers.
            model._state.value = model.state.value.copy(
                baseBitmap = config.baseBitmap,
                layers = layers,
                selectedLayerId = layers.firstOrNull()?.id,
                selectedLayerIds = layers.firstOrNull()?.id?.let(::setOf).orEmpty(),
                snapGuides = emptyList(),
                isDragging = false,
            )
        } catch (error: Exception) {
            AppLogger3.logError("manual_composition", "导入源文件失败", error = error)
            model._state.value = model.state.value.copy(
                errorMessage = AppLogger3.formatError("导入源文件失败", error),
            )
        }
    }
}
