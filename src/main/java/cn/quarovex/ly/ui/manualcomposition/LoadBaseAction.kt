package cn.quarovex.ly.ui.manualcomposition

import android.content.Context
import android.net.Uri
import cn.quarovex.ly.util.AppLogger3
import cn.quarovex.ly.util.BitmapLoader

private class LoadBaseAction(
    private val context: Context,
    private val uri: Uri,
    private val model: ManualCompositionViewModel,
) {
    fun run() {
        try {
            val bitmap = BitmapLoader.loadBitmap(context, uri, 4096)
            // Existing layers are kept. Only the base and transient drag, guide and highlight
            // state are reset.
            model._state.value = model.state.value.copy(
                baseBitmap = bitmap,
                snapGuides = emptyList(),
                highlightedLayerIndex = -1,
                isDragging = false,
            )
        } catch (error: Exception) {
            // On failure the previous base bitmap stays in place.
            AppLogger3.logError("manual_composition", "加载底图失败", error = error)
            model._state.value = model.state.value.copy(errorMessage = AppLogger3.formatError("加载底图失败", error))
        }
    }
}
