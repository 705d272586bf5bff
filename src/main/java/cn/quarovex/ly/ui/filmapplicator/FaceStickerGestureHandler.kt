/*
 * Turns each touch sequence on the preview into either a view pan and zoom or an edit of one
 * sticker placement. The first down is mapped into image coordinates and checked against
 * placements from topmost to bottom. Where the touch starts decides whether a one-finger drag
 * rotates, resizes or moves. Move, scale and rotation build up against the settings captured at
 * touch-down, and after the first real movement every event reports complete new settings through
 * the transform callback. Every dp distance is divided by the current screen scale, so touch
 * targets keep their on-screen size at any zoom.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * 处理画布上的人脸贴片手势（包括点击选区、平移、缩放及变换拖拽）。
 */
internal suspend fun PointerInputScope.handleFaceStickerGestures(
    density: Float,
    automaticNavigation: Boolean,
    viewing: Boolean,
    bitmap: Bitmap,
    bounds: () -> IntSize,
    pan: () -> Offset,
    zoom: () -> Float,
    latestPlacements: () -> List<FilmFaceStickerPlacement>,
    latestSelect: () -> (Int) -> Unit,
    latestOnlyThisFace: () -> Boolean,
    latestGlobal: () -> FilmFaceStickerSettings,
    latestStart: () -> () -> Unit,
    latestTransform: () -> (Int, FilmFaceStickerSettings) -> Unit,
    onPanChange: (Offset) -> Unit,
    onScaleChange: (Float) -> Unit
) {
    // 脸贴内容框向外扩展 padding 后的可交互区域
    fun interactionRect(padding: Float, placement: FilmFaceStickerPlacement): RectF =
        RectF(placement.contentRect).apply { inset(-padding, -padding) }

    // 把图片坐标反向旋转到脸贴未旋转时的坐标系
    fun localPoint(placement: FilmFaceStickerPlacement, point: Offset): Offset {
        // Rotates the point back by the sticker's angle about its content center, so hit tests can
        // use the unrotated rect.
        val angle = -placement.settings.rotation * PI / 180
        val dx = point.x - placement.contentRect.centerX()
        val dy = point.y - placement.contentRect.centerY()
        val rotatedX = (cos(angle) * dx - sin(angle) * dy).toFloat()
        val rotatedY = (cos(angle) * dy + sin(angle) * dx).toFloat()
        return Offset(placement.contentRect.centerX() + rotatedX, placement.contentRect.centerY() + rotatedY)
    }

    // Same corner order as the dots the canvas draws.
    fun corners(rect: RectF): List<Offset> = listOf(
        Offset(rect.left, rect.top),
        Offset(rect.right, rect.top),
        Offset(rect.left, rect.bottom),
        Offset(rect.right, rect.bottom)
    )

    // 旋转控制点的纵坐标（位于内容框上方）
    fun handleTop(rect: RectF): Float =
        rect.top - 33 * density / (zoom() * baseScale(bitmap, bounds()))

    awaitEachGesture {
        // The gesture starts even if another handler already consumed the down.
        val down = awaitFirstDown(requireUnconsumed = false)
        val point = imagePoint(bitmap, bounds(), pan(), zoom(), down.position)
        // Converts 14 dp to image pixels. For example, density 2, baseScale 0.4 and zoom 1 give 14
        // × 2 / 0.4 = 70.
        val handleRadius = 14 * density / (zoom() * baseScale(bitmap, bounds()))
        val padding = 10 * density / (zoom() * baseScale(bitmap, bounds()))

        // Reversed so the last placement, which is drawn on top, wins. Without
        // automaticNavigation, the rect grows by handleRadius sideways and 4 × handleRadius
        // vertically. That covers the rotation dot, whose center sits 33 dp above the content
        // while the reach is 10 + 56 dp.
        val hit = latestPlacements().asReversed().firstOrNull { candidate ->
            val local = localPoint(candidate, point)
            val rect = interactionRect(padding, candidate)
            if (automaticNavigation) {
                rect.contains(local.x, local.y) ||
                    corners(rect).any { (it - local).getDistance() < handleRadius } ||
                    hypot(local.x - candidate.contentRect.centerX(), local.y - handleTop(candidate.contentRect)) <
                    handleRadius
            } else {
                rect.inset(-handleRadius, 4 * -handleRadius)
                rect.contains(local.x, local.y)
            }
        }
        // Without automaticNavigation, a touch on any face rect still picks that face's placement.
        // This check ignores rotation.
        val placement = hit ?: if (!automaticNavigation) {
            latestPlacements().firstOrNull { it.faceRect.contains(point.x, point.y) }
        } else {
            null
        }

        // A plain view gesture happens in viewing mode, or when automatic navigation finds no hit.
        // Selection is reported at touch-down, before any movement.
        val panZoom = viewing || (automaticNavigation && placement == null)
        if (!panZoom && placement != null) latestSelect()(placement.faceIndex)

        val local = placement?.let { localPoint(it, point) }
        val content = placement?.contentRect
        val interaction = placement?.let { interactionRect(padding, it) }
        // Only 40% of the padding counts as inside, so handles just outside the content stay
        // reachable. Inside always means move.
        val inside = if (local != null && content != null) {
            RectF(content).apply { inset(-padding * 0.4f, -padding * 0.4f) }.contains(local.x, local.y)
        } else {
            false
        }
        // Rotation wins over resize when both handles are in reach.
        val rotating = !inside && local != null && content != null &&
            hypot(local.x - content.centerX(), local.y - handleTop(content)) < handleRadius
        val resizing = !inside && !rotating && local != null && interaction != null &&
            corners(interaction).any { (it - local).getDistance() < handleRadius }
        // Baseline for every delta in this gesture. Later updates from the caller are not used
        // until the next touch.
        val settings = if (latestOnlyThisFace() && placement != null) placement.settings else latestGlobal()
        // The floor of 1 avoids dividing by zero when the touch lands on the center.
        val startDistance = content?.let {
            hypot(point.x - it.centerX(), point.y - it.centerY()).coerceAtLeast(1f)
        } ?: 1f
        val startAngle = content?.let { atan2(point.y - it.centerY(), point.x - it.centerX()) } ?: 0f

        var started = false
        var rotationDelta = 0f
        var scaleFactor = 1f
        var moveX = 0f
        var moveY = 0f

        while (true) {
            val event = awaitPointerEvent()
            val changes = event.changes
            // The gesture ends once no pointer is pressed.
            if (changes.none { it.pressed }) return@awaitEachGesture

            val panChange = event.calculatePan()
            if (panZoom) {
                // Keeps the image point under the previous centroid (centroid minus pan change)
                // under the current centroid. The new pan solves centered + pan + anchor × scale ×
                // zoom = centroid, with zoom clamped to 1..8.
                val centroid = event.calculateCentroid(useCurrent = true)
                val anchor = imagePoint(bitmap, bounds(), pan(), zoom(), centroid - panChange)
                val previousZoom = zoom()
                onScaleChange((event.calculateZoom() * zoom()).coerceIn(1f, 8f))
                val scale = baseScale(bitmap, bounds())
                val centered = Offset(
                    (bounds().width - scale * bitmap.width) / 2f,
                    (bounds().height - scale * bitmap.height) / 2f
                )
                onPanChange(centroid - centered - anchor * baseScale(bitmap, bounds()) * zoom())
                // Returning to zoom 1 from above it snaps back to the centered view.
                if (previousZoom > 1f && zoom() == 1f) {
                    onPanChange(Offset.Zero)
                }
            } else if (placement != null) {
                // A tap without movement never calls the start or transform callbacks.
                if (!started && (panChange.getDistance() > 0f ||
                        event.calculateZoom() != 1f ||
                        event.calculateRotation() != 0f)
                ) {
                    latestStart()()
                    started = true
                }
                val current = imagePoint(bitmap, bounds(), pan(), zoom(), changes.first().position)
                // With two or more fingers, pan, pinch and twist accumulate regardless of the
                // handle the touch began on.
                if (changes.count { it.pressed } >= 2) {
                    moveX += panChange.x / (zoom() * baseScale(bitmap, bounds()))
                    moveY += panChange.y / (zoom() * baseScale(bitmap, bounds()))
                    scaleFactor *= event.calculateZoom()
                    rotationDelta += event.calculateRotation()
                } else if (rotating && content != null) {
                    // The rotation handle replaces the delta rather than adding to it: current
                    // angle minus start angle, converted from radians to degrees.
                    rotationDelta = ((atan2(current.y - content.centerY(), current.x - content.centerX()) -
                        startAngle) * 180 / PI).toFloat()
                } else if (resizing && content != null) {
                    // For example, a start distance of 50 and a current distance of 75 give 1.5.
                    scaleFactor = hypot(current.x - content.centerX(), current.y - content.centerY()) / startDistance
                } else {
                    moveX += panChange.x / (zoom() * baseScale(bitmap, bounds()))
                    moveY += panChange.y / (zoom() * baseScale(bitmap, bounds()))
                }
                if (started) {
                    // For example, size 40 × 1.5 becomes 60, so growth is 0.5. Clamping to 5..100
                    // can make growth smaller than the raw factor.
                    val sizePercent = (settings.sizePercent * scaleFactor).roundToInt().coerceIn(5, 100)
                    val growth = sizePercent.toFloat() / settings.sizePercent - 1
                    // 按锚点补偿尺寸变化带来的位移
                    val shiftX = (0.5f - settings.anchor % 3 / 2f) * (placement.contentRect.width() * growth)
                    val shiftY = (0.5f - settings.anchor / 3 / 2f) * (placement.contentRect.height() * growth)
                    latestTransform()(
                        placement.faceIndex,
                        settings.copy(
                            sizePercent = sizePercent,
                            offsetX = ((moveX - shiftX) / placement.faceRect.width() * 100 + settings.offsetX)
                                .roundToInt(),
                            offsetY = ((moveY - shiftY) / placement.faceRect.height() * 100 + settings.offsetY)
                                .roundToInt(),
                            rotation = (((settings.rotation + rotationDelta + 180) % 360 + 360) % 360 - 180)
                                .roundToInt()
                        ).sanitized()
                    )
                }
            }
            // Consuming every change stops outer handlers from acting on the same events.
            changes.forEach { it.consume() }
        }
    }
}
