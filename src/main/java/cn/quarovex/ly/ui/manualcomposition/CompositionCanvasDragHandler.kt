package cn.quarovex.ly.ui.manualcomposition

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.cos
import kotlin.math.sin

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
                // The box turns with the layer, so the drag is turned back into the canvas
                // direction, then taken as a fraction of the displayed base image size
                val drag = dragAmount.turnedBy(layer.rotationDegrees)
                onDragLayer(
                    drag.x / displayedBaseWidthPx,
                    drag.y / displayedBaseHeightPx
                )
            }
        )
    }
}

/** A move measured in a box turned by [degrees], in the direction of the canvas around it. */
internal fun Offset.turnedBy(degrees: Float): Offset {
    val angle = Math.toRadians(degrees.toDouble())
    return Offset((x * cos(angle) - y * sin(angle)).toFloat(), (x * sin(angle) + y * cos(angle)).toFloat())
}
