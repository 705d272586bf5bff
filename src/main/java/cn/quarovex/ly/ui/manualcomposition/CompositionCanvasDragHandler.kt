package cn.quarovex.ly.ui.manualcomposition

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal class CompositionCanvasDragHandler(
    private val onSelectLayer: (String) -> Unit,
    private val layer: CompositionLayer,
    private val onDragLayer: (Float, Float) -> Unit,
    private val displayedBaseWidthPx: Float,
    private val displayedBaseHeightPx: Float
) {
    suspend operator fun PointerInputScope.invoke() {
        // This layer is selected before any delta is reported, so a long press stays free for
        // multi-select. Example: 20 px across a 400 px wide base gives 0.05.
        detectDragGestures(
            onDragStart = {
                onSelectLayer(layer.id)
            },
            onDragEnd = {},
            onDrag = { change, dragAmount ->
                change.consume()
                // Drag distance as a fraction of the displayed base image size
                onDragLayer(
                    dragAmount.x / displayedBaseWidthPx,
                    dragAmount.y / displayedBaseHeightPx
                )
            }
        )
    }
}
