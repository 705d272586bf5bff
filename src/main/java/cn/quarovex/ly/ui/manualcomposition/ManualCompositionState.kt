/*
 * Immutable snapshot of the manual composition screen: base bitmap, layers, selection, results,
 * export settings and status flags, with getters that resolve selected ids to layers.
 */
package cn.quarovex.ly.ui.manualcomposition

import android.graphics.Bitmap
import export.ExportMode

data class ManualCompositionState(
    val baseBitmap: Bitmap? = null,
    val layers: List<CompositionLayer> = emptyList(),
    val selectedLayerId: String? = null,
    val selectedLayerIds: Set<String> = emptySet(),
    val results: List<CompositionResultItem> = emptyList(),
    val previewIndex: Int = -1,
    val exportMode: ExportMode = ExportMode.ALBUM,
    val exportPrefix: String = "",
    val busy: Boolean = false,
    val saved: Boolean = false,
    val error: String? = null,
    /** How many steps undo and redo can go. */
    val undoCount: Int = 0,
    val redoCount: Int = 0,
) {
    val processing: Boolean get() = busy
    val errorMsg: String? get() = error

    /**
     * Null if no layer carries selectedLayerId; the first match wins.
     */
    val selectedLayer: CompositionLayer?
        get() = layers.firstOrNull { it.id == selectedLayerId }
    /**
     * Keeps layer-list order; unmatched ids are dropped.
     */
    val selectedLayers: List<CompositionLayer>
        get() = layers.filter { it.id in selectedLayerIds }
}
