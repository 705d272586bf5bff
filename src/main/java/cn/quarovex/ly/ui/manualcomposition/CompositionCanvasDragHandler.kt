package cn.quarovex.ly.ui.manualcomposition

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.ui.input.pointer.PointerInputScope

private class CompositionCanvasDragHandler(
    private val onSelectLayer: (String) -> Unit,
    private val layer: CompositionLayer,
    private val onDragLayer: (Float, Float) -> Unit,
    private val displayedBaseWidthPx: Float,
    private val displayedBaseHeightPx: Float
) {
    suspend operator fun PointerInputScope.invoke() {
        // Movement starts only after a long press, and this layer is selected before any delta is
        // reported. Example: 20 px across a 400 px wide base gives 0.05.
        detectDragGesturesAfterLongPress(
            onDragStart = {
                onSelectLayer(layer.id)
            },
            onDragEnd = {},
            onDrag = { _, dragAmount ->
                // Drag distance as a fraction of the displayed base image size
                onDragLayer(
                    dragAmount.x / displayedBaseWidthPx,
                    dragAmount.y / displayedBaseHeightPx
                )
            }
        )
    }
}
