/*
 * Reads one pointer gesture from first down until every pointer lifts, mutating the caller's
 * MutableState for pan and zoom and the shared liveStroke list used for preview drawing. Paint
 * strokes are collected in image coordinates and handed to onCommitStroke after sampleStroke. They
 * are committed when the gesture ends, or earlier when a second pointer starts a pinch. Image
 * layout is recomputed on every event, so pan, zoom and mapping always use the current canvas
 * size.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.IntSize

// Handles one gesture: a single pointer pans or paints, two or more pointers pinch-zoom around their centroid.
internal suspend fun AwaitPointerEventScope.faceReviewEditorCanvasStrokeLoop(
    safeBitmap: android.graphics.Bitmap?,
    interactionMode: EditorInteractionMode,
    onCommitStroke: (List<Offset>) -> Unit,
    brushPercent: Int,
    liveStroke: MutableList<Offset>,
    canvasSize: MutableState<IntSize>,
    panOffset: MutableState<Offset>,
    zoomScale: MutableState<Float>
) {
    // Returns before reading any event when there is no bitmap or the canvas has not been
    // measured.
    val bitmap = safeBitmap ?: return
    if (canvasSize.value.width <= 0 || canvasSize.value.height <= 0) return

    // requireUnconsumed = false accepts the down even if another handler already consumed it.
    val down = awaitFirstDown(requireUnconsumed = false)
    var layout = calculateImageLayout(canvasSize.value, bitmap)
    var stroke = mutableListOf<Offset>()

    // If the down lands outside the image, screenToImageOffset gives null and the stroke stays
    // empty until the first move that lands on the image.
    if (interactionMode.isPaintMode()) {
        screenToImageOffset(
            screenOffset = down.position,
            layout = layout,
            panOffset = panOffset.value,
            currentScale = zoomScale.value
        )?.let { start ->
            liveStroke.clear()
            liveStroke.add(start)
            stroke.add(start)
        }
    }

    // lastSinglePointer is the previous one-finger screen position; lastCentroid and lastDistance
    // are the pinch baseline, and each pair is reset when the pointer count changes.
    var lastSinglePointer: Offset? = down.position
    var lastCentroid: Offset? = null
    var lastDistance = 0f

    while (true) {
        val event = awaitPointerEvent()
        val pressed = event.changes.filter { it.pressed }
        if (pressed.isEmpty()) break

        layout = calculateImageLayout(canvasSize.value, bitmap)
        if (pressed.size >= 2) {
            // A second finger ends the current stroke here, so the pinch itself never paints.
            if (interactionMode.isPaintMode() && stroke.isNotEmpty()) {
                onCommitStroke(stroke.sampleStroke(brushPercent, layout.size, interactionMode))
                stroke = mutableListOf()
                liveStroke.clear()
            }
            val points = pressed.map { it.position }
            val center = points.averageOffset()
            // The floor of 1 keeps the ratio at 148 from dividing by zero when fingers coincide.
            val distance = points.averageDistanceToCentroid(center).coerceAtLeast(1f)
            val previousCentroid = lastCentroid
            // The first multi-pointer event only records the baseline; zooming starts on the next
            // one.
            if (previousCentroid != null && lastDistance > 0f) {
                // Example: scale 2 with distance 150 against last 100 gives 3, then clamped to
                // 1..6.
                val newScale = (zoomScale.value * (distance / lastDistance)).coerceIn(1f, 6f)
                // The anchor is mapped with the old scale, before zoomScale changes.
                val oldCenter = screenToImageOffset(previousCentroid, layout, panOffset.value, zoomScale.value)
                zoomScale.value = newScale
                if (oldCenter != null) {
                    // Keep the image point that was under the previous centroid beneath the new centroid.
                    val containerCenterAfter = center - layout.topLeft
                    // Example: center minus topLeft = (300,200), anchor (50,40), newScale 2 gives
                    // pan (200,120) before clamping.
                    val newPan = containerCenterAfter - Offset(
                        oldCenter.x * newScale,
                        oldCenter.y * newScale
                    )
                    panOffset.value = clampPanOffset(newPan, canvasSize.value, layout, newScale)
                } else {
                    panOffset.value = clampPanOffset(panOffset.value, canvasSize.value, layout, newScale)
                }
            }
            lastCentroid = center
            lastDistance = distance
            event.changes.forEach { if (it.positionChanged()) it.consume() }
            // Clearing this stops the pan from jumping when the gesture drops back to one finger.
            lastSinglePointer = null
        } else {
            val pointer = pressed.first()
            val position = pointer.position
            if (interactionMode == EditorInteractionMode.NAVIGATE) {
                val last = lastSinglePointer
                if (last != null) {
                    panOffset.value = clampPanOffset(
                        currentPan = panOffset.value + (position - last),
                        viewSize = canvasSize.value,
                        layout = layout,
                        scale = zoomScale.value
                    )
                }
            } else {
                // Any mode other than NAVIGATE maps the finger into image space and extends the
                // stroke.
                val imageOffset = screenToImageOffset(
                    screenOffset = position,
                    layout = layout,
                    panOffset = panOffset.value,
                    currentScale = zoomScale.value
                )
                if (imageOffset != null) {
                    if (stroke.isEmpty()) {
                        stroke.add(imageOffset)
                        liveStroke.clear()
                        liveStroke.add(imageOffset)
                    } else {
                        // The previous position is remapped with the current pan and zoom; after a
                        // pinch it is null, so the last stroke point is used.
                        val previous = lastSinglePointer?.let {
                            screenToImageOffset(it, layout, panOffset.value, zoomScale.value)
                        }
                        val interpolated = interpolateOffsets(previous ?: stroke.last(), imageOffset)
                        interpolated.forEach {
                            stroke.add(it)
                            liveStroke.add(it)
                        }
                    }
                }
            }
            lastSinglePointer = position
            event.changes.forEach { if (it.positionChanged()) it.consume() }
            // Zeroing the baseline means a later pinch starts fresh instead of scaling against
            // stale distance.
            lastDistance = 0f
            lastCentroid = null
        }
    }

    // The final commit uses the layout at release time; liveStroke is cleared whether or not
    // anything was committed.
    if (interactionMode.isPaintMode() && stroke.isNotEmpty()) {
        val finalLayout = calculateImageLayout(canvasSize.value, bitmap)
        onCommitStroke(stroke.sampleStroke(brushPercent, finalLayout.size, interactionMode))
    }
    liveStroke.clear()
}
