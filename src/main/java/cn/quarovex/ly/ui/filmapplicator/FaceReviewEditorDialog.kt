/*
 * Shows a full-screen dialog for reviewing one avatar's face-protection mask. The user paints add
 * or erase strokes over the image, or pans and zooms it, and uses buttons to undo, clear, page
 * between avatars, mark no face, re-detect or confirm. Brush size and mode live in the dialog.
 * Zoom, pan and the in-progress stroke live in the canvas. A one-finger gesture collects points in
 * fitted-image coordinates, and on lift they become percent-based ManualFaceProtectPoint values
 * passed to onCommitStroke. Drawing and touch mapping both use calculateImageLayout and the same
 * translate-then-scale transform, so a screen touch lands on the pixel drawn under it.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.quarovex.ly.R
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt
import theme.Neutral500
import theme.Primary500

@Composable
fun AvatarFaceReviewFullScreenDialog(
    avatar: FilmImage,
    review: AvatarFaceReview?,
    manualPoints: List<ManualFaceProtectPoint>,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    onMarkNoFace: () -> Unit,
    onRedetect: () -> Unit,
    onCommitStroke: (List<ManualFaceProtectPoint>) -> Unit,
    onUndoManual: () -> Unit,
    onClearManual: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    hasPrevious: Boolean,
    hasNext: Boolean
) {
    // Keyed on avatar.id, so switching avatars through onPrevious or onNext (once the caller
    // supplies a new avatar) resets the brush to 3% and the mode to ADD.
    var brushPercent by remember(avatar.id) { mutableStateOf(3) }
    var interactionMode by remember(avatar.id) { mutableStateOf(EditorInteractionMode.ADD) }
    // Uses the review's preview bitmap when a review with a preview exists, otherwise the avatar
    // thumbnail.
    val editorBitmap = review?.previewBitmap ?: avatar.thumbnail

    // Turning off the platform default width lets the Surface below fill the whole screen instead
    // of a centered dialog box.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                modifier = Modifier.fillMaxSize().padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                CompactOutlinedActionButton(text = "关闭", onClick = onDismiss, icon = {
                    Icon(
                        painterResource(R.drawable.ic_fluent_ios_generic_close_24_regular),
                        null,
                        Modifier.size(14.dp)
                    )
                })

                // weight(1f) gives the canvas all the height left over after the close button and
                // the control card.
                FaceReviewEditorCanvas(
                    avatarId = avatar.id,
                    bitmap = editorBitmap,
                    committedPoints = manualPoints,
                    brushPercent = brushPercent,
                    interactionMode = interactionMode,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    onCommitStroke = onCommitStroke
                )

                Card(shape = RoundedCornerShape(20.dp)) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The slider writes straight into brushPercent, which drives both the live
                        // overlay width and the radiusPercent of the next committed stroke.
                        FaceReviewBrushSlider(brushPercent, { brushPercent = it })

                        // 操作提示文字
                        Text(
                            text = when (interactionMode) {
                                EditorInteractionMode.ADD -> "● 画笔模式（增强）：在画面上滑动进行绘制"
                                EditorInteractionMode.ERASE -> "○ 橡皮模式（削弱）：在画面上滑动进行擦除"
                                EditorInteractionMode.NAVIGATE -> "✥ 移动模式：双指缩放 / 平移，单指拖动"
                            },
                            style = MaterialTheme.typography.labelMedium,
                            color = Neutral500,
                            modifier = Modifier.fillMaxWidth()
                        )

                        // 主操作区：画笔 / 橡皮 / 移动 三个模式切换
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            CompactPrimaryActionButton(
                                text = "画笔",
                                onClick = { interactionMode = EditorInteractionMode.ADD },
                                modifier = Modifier.weight(1f),
                                icon = {
                                    Icon(
                                        painterResource(R.drawable.ic_fluent_paint_brush_24_regular),
                                        null,
                                        Modifier.size(14.dp)
                                    )
                                }
                            )
                            CompactPrimaryActionButton(
                                text = "橡皮",
                                onClick = { interactionMode = EditorInteractionMode.ERASE },
                                modifier = Modifier.weight(1f),
                                icon = {
                                    Icon(
                                        painterResource(R.drawable.ic_fluent_eraser_20_regular),
                                        null,
                                        Modifier.size(14.dp)
                                    )
                                }
                            )
                            CompactPrimaryActionButton(
                                text = "移动",
                                onClick = { interactionMode = EditorInteractionMode.NAVIGATE },
                                modifier = Modifier.weight(1f),
                                icon = {
                                    Icon(
                                        painterResource(R.drawable.ic_fluent_fit_to_width_24_regular),
                                        null,
                                        Modifier.size(14.dp)
                                    )
                                }
                            )
                        }

                        // 第二行：撤销、清空、翻页
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Undo and clear are enabled only while the caller reports at least
                            // one manual point.
                            CompactOutlinedActionButton(
                                text = "撤销",
                                onClick = onUndoManual,
                                modifier = Modifier.weight(1f),
                                enabled = manualPoints.isNotEmpty()
                            )
                            CompactOutlinedActionButton(
                                text = "清空",
                                onClick = onClearManual,
                                modifier = Modifier.weight(1f),
                                enabled = manualPoints.isNotEmpty()
                            )
                            CompactOutlinedActionButton(
                                text = "上一张",
                                onClick = onPrevious,
                                modifier = Modifier.weight(1f),
                                enabled = hasPrevious
                            )
                            CompactOutlinedActionButton(
                                text = "下一张",
                                onClick = onNext,
                                modifier = Modifier.weight(1f),
                                enabled = hasNext
                            )
                        }

                        // 自动识别相关（次级）
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            CompactOutlinedActionButton(
                                text = "无人脸",
                                onClick = onMarkNoFace,
                                modifier = Modifier.weight(1f)
                            )
                            CompactOutlinedActionButton(
                                text = "重新识别",
                                onClick = onRedetect,
                                modifier = Modifier.weight(1f)
                            )
                        }

                        // 应用保护（主要动作，置底）
                        Button(
                            onClick = onConfirm,
                            enabled = true,
                            modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp),
                            shape = RoundedCornerShape(14.dp)
                        ) { Text("应用保护") }
                    }
                }
            }
        }
    }
}

/**
 * Outlined compact button; highlighted switches both border and text to Primary500, and an icon,
 * when given, is followed by a 3dp gap before the label.
 */
@Composable
private fun CompactOutlinedActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    highlighted: Boolean = false,
    icon: (@Composable () -> Unit)? = null
) {
    val borderColor = if (highlighted) Primary500 else MaterialTheme.colorScheme.outline
    val contentColor = if (highlighted) Primary500 else MaterialTheme.colorScheme.onSurface
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.height(36.dp),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, borderColor),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
    ) {
        if (icon != null) {
            icon()
            Spacer(Modifier.width(3.dp))
        }
        Text(text = text, color = contentColor, style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}

/**
 * Filled compact button on Primary500; the label takes the button's default content color.
 */
@Composable
private fun CompactPrimaryActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: (@Composable () -> Unit)? = null
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.height(36.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Primary500
        ),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
    ) {
        if (icon != null) {
            icon()
            Spacer(Modifier.width(3.dp))
        }
        Text(text = text, style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}

/**
 * Brush-size row showing the value as a percentage.
 */
@Composable
private fun FaceReviewBrushSlider(
    value: Int,
    onValueChange: (Int) -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "画笔大小",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.width(72.dp)
        )
        // With range 2..20 and steps = 17 there are 17 interior stops, so the thumb snaps to the
        // 19 integers 2 through 20; toInt() then yields that integer, e.g. 5.0 becomes 5.
        Slider(
            value = value.toFloat(),
            onValueChange = { onValueChange(it.toInt()) },
            valueRange = 2f..20f,
            steps = 17,
            modifier = Modifier.weight(1f)
        )
        Text(
            text = "$value%",
            style = MaterialTheme.typography.labelSmall,
            color = Primary500,
            textAlign = TextAlign.End,
            modifier = Modifier.width(40.dp)
        )
    }
}

/**
 * Draws the image with zoom and pan, and turns pointer input into strokes or view changes
 * depending on interactionMode and finger count.
 */
@Composable
private fun FaceReviewEditorCanvas(
    avatarId: String,
    bitmap: Bitmap,
    committedPoints: List<ManualFaceProtectPoint>,
    brushPercent: Int,
    interactionMode: EditorInteractionMode,
    modifier: Modifier = Modifier,
    onCommitStroke: (List<ManualFaceProtectPoint>) -> Unit
) {
    // Filled by onSizeChanged after first layout; while it is still zero, calculateImageLayout
    // returns an empty layout, screenToImageOffset returns null, and touches add no points.
    var canvasSizeState by remember { mutableStateOf(IntSize.Zero) }
    // Zoom and pan are per avatar; 1f is the fitted view, which clampPanOffset pairs with zero
    // pan.
    var editorScale by remember(avatarId) { mutableStateOf(1f) }
    var editorPan by remember(avatarId) { mutableStateOf(Offset.Zero) }
    // Snapshot list of stroke points in unzoomed layout coordinates; adding to it during a gesture
    // redraws the canvas, which is what shows the live overlay.
    val currentStroke = remember { mutableStateListOf<Offset>() }

    // Works on its own mutable copy; null when the source is already recycled or copying throws,
    // in which case nothing is drawn and gestures end at once.
    val safeBitmap = remember(bitmap) { bitmap.toUiSafeCopy() }
    val editorBitmap = remember(safeBitmap) { safeBitmap?.asImageBitmap() }
    // The copy belongs to this composable, so it is released when the bitmap input changes or the
    // canvas leaves composition.
    DisposableEffect(safeBitmap) {
        onDispose {
            if (safeBitmap != null) {
                safeRecycle(safeBitmap)
            }
        }
    }

    // Scale and pan are already re-created by their remember keys; this also clears a stroke left
    // over from the previous avatar, since currentStroke is not keyed.
    LaunchedEffect(avatarId) {
        editorScale = 1f
        editorPan = Offset.Zero
        currentStroke.clear()
    }

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(16.dp))
            .background(Color.Black)
            .pointerInput(safeBitmap, brushPercent, interactionMode) {
                // The pointerInput keys restart this loop when bitmap, brush size or mode change,
                // so captured values stay current; editorPan, editorScale and canvasSizeState are
                // read from state at each use.
                awaitEachGesture {
                    val sourceBitmap = safeBitmap ?: return@awaitEachGesture
                    val firstDown = awaitFirstDown()
                    // Layout is taken once per gesture from the canvas size at touch-down and used
                    // for every mapping and the final commit.
                    val layout = calculateImageLayout(canvasSizeState, sourceBitmap)
                    // Starts true only in ADD or ERASE; it can turn false mid-gesture when a
                    // second finger lands, and never turns back on.
                    var painting = isPaintMode(interactionMode)
                    var lastImagePoint: Offset? = null
                    // In NAVIGATE the touch-down point seeds the centroid, so the first move
                    // already pans; paint mode has no centroid until it switches to navigation.
                    var previousCentroid: Offset? = if (painting) null else firstDown.position
                    var previousSpread = 0f
                    var previousPointerCount = 1

                    currentStroke.clear()
                    if (painting) {
                        // A touch-down outside the image maps to null and adds nothing, and the
                        // next point inside starts the stroke without gap-filling.
                        lastImagePoint = screenToImageOffset(
                            screenOffset = firstDown.position,
                            layout = layout,
                            pan = editorPan,
                            zoom = editorScale
                        )
                        lastImagePoint?.let { currentStroke.add(it) }
                    }

                    while (true) {
                        val event = awaitPointerEvent()
                        // Only pressed pointers count; the gesture ends once every finger is
                        // lifted.
                        val activeChanges = event.changes.filter { it.pressed }
                        if (activeChanges.isEmpty()) break
                        // When a finger is added or removed the centroid jumps, so the previous
                        // centroid is dropped and this event only reseeds instead of panning by
                        // that jump.
                        if (activeChanges.size != previousPointerCount) {
                            previousCentroid = null
                        }
                        previousPointerCount = activeChanges.size

                        // More than one finger always navigates, even in paint mode.
                        if (activeChanges.size > 1 || !painting) {
                            // 多指或移动模式：缩放与平移，放弃当前笔画
                            if (painting) {
                                // Dropping painting here means lifting later commits nothing from
                                // this gesture.
                                painting = false
                                currentStroke.clear()
                            }
                            val positions = activeChanges.map { it.position }
                            val centroid = averageOffset(positions)
                            val spread = averageDistanceToCentroid(positions, centroid)
                            val lastCentroid = previousCentroid
                            if (lastCentroid != null) {
                                // Ratio of finger spreads; one finger has spread 0, giving 1 and a
                                // pure pan. Two fingers moving from 50px to 75px average distance
                                // from their center give 1.5.
                                val zoomChange =
                                    if (previousSpread > 0f && spread > 0f) spread / previousSpread else 1f
                                val oldScale = editorScale
                                val newScale = (oldScale * zoomChange).coerceIn(MIN_ZOOM, MAX_ZOOM)
                                // Finds the unzoomed content point under the old centroid, then
                                // picks newPan so that point sits under the new centroid, which
                                // makes zoom pivot at the fingers. With topLeft and pan zero,
                                // scale 1 to 2, centroid (100,100): contentPoint (100,100), newPan
                                // (-100,-100).
                                val contentPoint = (lastCentroid - layout.topLeft - editorPan) / oldScale
                                val newPan = centroid - layout.topLeft - contentPoint * newScale
                                editorScale = newScale
                                // Scale and pan are set together so the draw pass sees a matching
                                // pair.
                                editorPan = clampPanOffset(newPan, canvasSizeState, layout, newScale)
                            }
                            previousCentroid = centroid
                            previousSpread = spread
                            // Consumed so parent layouts do not also handle these moves.
                            activeChanges.forEach { it.consume() }
                        } else {
                            // Single finger while painting: extend the stroke.
                            val change = activeChanges.first()
                            val mapped = screenToImageOffset(
                                screenOffset = change.position,
                                layout = layout,
                                pan = editorPan,
                                zoom = editorScale
                            )
                            // Points outside the fitted image are dropped, and lastImagePoint
                            // becomes null, so re-entry adds a lone point rather than
                            // interpolating from where it left.
                            if (mapped != null) {
                                val previous = lastImagePoint
                                if (previous == null) {
                                    currentStroke.add(mapped)
                                } else {
                                    // Fast moves produce widely spaced events; interpolation fills
                                    // the gap with points about 3px apart.
                                    currentStroke.addAll(interpolateOffsets(previous, mapped))
                                }
                            }
                            lastImagePoint = mapped
                            change.consume()
                        }
                    }

                    // Commits only a gesture that stayed one-finger painting and produced points;
                    // every point was mapped with a non-empty layout, so the division in
                    // sampleStroke has non-zero sizes.
                    if (painting && currentStroke.isNotEmpty()) {
                        onCommitStroke(
                            sampleStroke(currentStroke.toList(), brushPercent, layout.size, interactionMode)
                        )
                    }
                    // Clears the live overlay after commit or cancel; committed points now belong
                    // to the caller.
                    currentStroke.clear()
                }
            }
    ) {
        // Draws nothing until a usable copy exists.
        if (safeBitmap != null && editorBitmap != null) {
            Canvas(
                modifier = Modifier.fillMaxSize().onSizeChanged { canvasSizeState = it }
            ) {
                // Same layout function as the gesture code, so drawing and screenToImageOffset
                // agree: screen = topLeft + pan + local × scale.
                val layout = calculateImageLayout(canvasSizeState, safeBitmap)
                // Translate first, then scale about the origin, so pan is in screen pixels while
                // everything inside is in unzoomed layout units.
                withTransform({
                    translate(left = layout.topLeft.x + editorPan.x, top = layout.topLeft.y + editorPan.y)
                    scale(editorScale, editorScale, pivot = Offset.Zero)
                }) {
                    // dstSize is kept at least 1×1 so an empty layout never asks for a zero-sized
                    // destination.
                    drawImage(
                        image = editorBitmap,
                        srcSize = IntSize(editorBitmap.width, editorBitmap.height),
                        dstSize = IntSize(
                            layout.size.width.roundToInt().coerceAtLeast(1),
                            layout.size.height.roundToInt().coerceAtLeast(1)
                        )
                    )
                    // Drawn inside the transform, so stroke points in layout coordinates line up
                    // with the image and the stroke widens as zoom grows.
                    drawLiveStrokeOverlay(currentStroke, brushPercent, layout.size, interactionMode)
                    // Dividing by scale keeps this image border about 1dp on screen when zoomed
                    // in.
                    drawRect(
                        color = Color.White.copy(alpha = 0.18f),
                        size = layout.size,
                        style = Stroke(width = 1.dp.toPx() / editorScale.coerceAtLeast(1f))
                    )
                }
                // Outside the transform: a fixed frame around the whole canvas.
                drawRect(
                    color = Color.White.copy(alpha = 0.15f),
                    style = Stroke(width = 1.dp.toPx())
                )
            }
        }
    }
}

/**
 * Where the bitmap sits in canvas pixels when fitted at zoom 1; all stroke coordinates are
 * relative to this rectangle.
 */
private data class ImageLayout(
    val topLeft: Offset,
    val size: Size
)

/**
 * At MIN_ZOOM, clampPanOffset forces pan to zero, so zooming fully out snaps back to the fitted
 * view.
 */
private const val MIN_ZOOM = 1f
private const val MAX_ZOOM = 6f

/**
 * ADD and ERASE paint; NAVIGATE only moves the view.
 */
private fun isPaintMode(mode: EditorInteractionMode): Boolean {
    return mode == EditorInteractionMode.ADD || mode == EditorInteractionMode.ERASE
}

/**
 * NAVIGATE maps to ADD; this is only reached through sampleStroke, which runs only for gestures
 * that started in a paint mode.
 */
private fun EditorInteractionMode.toManualEditMode(): ManualFaceEditMode {
    return when (this) {
        EditorInteractionMode.ADD -> ManualFaceEditMode.ADD
        EditorInteractionMode.ERASE -> ManualFaceEditMode.ERASE
        EditorInteractionMode.NAVIGATE -> ManualFaceEditMode.ADD
    }
}

/**
 * Fits the bitmap inside the canvas keeping aspect ratio and centers it. Canvas 1000×800 with a
 * 500×500 bitmap: scale min(2, 1.6) = 1.6, size 800×800, topLeft (100, 0).
 */
private fun calculateImageLayout(
    canvasSize: IntSize,
    bitmap: Bitmap
): ImageLayout {
    // Any zero dimension yields an empty layout, which later mapping treats as "no image".
    if (canvasSize.width <= 0 || canvasSize.height <= 0 || bitmap.width <= 0 || bitmap.height <= 0) {
        return ImageLayout(topLeft = Offset.Zero, size = Size.Zero)
    }
    val canvasWidth = canvasSize.width.toFloat()
    val canvasHeight = canvasSize.height.toFloat()
    val scale = min(canvasWidth / bitmap.width, canvasHeight / bitmap.height)
    val layoutWidth = bitmap.width * scale
    val layoutHeight = bitmap.height * scale
    return ImageLayout(
        topLeft = Offset(
            x = (canvasWidth - layoutWidth) / 2f,
            y = (canvasHeight - layoutHeight) / 2f
        ),
        size = Size(layoutWidth, layoutHeight)
    )
}

// 内容小于视口时居中，否则限制平移使内容始终覆盖视口
private fun clampPanAxis(
    value: Float,
    viewportExtent: Float,
    layoutExtent: Float,
    scaledExtent: Float,
    origin: Float
): Float {
    // Example: origin 100, viewport 1000, scaled 900 gives (1000−900)/2 − 100 = −50, centering the
    // content.
    if (scaledExtent <= viewportExtent) {
        return (viewportExtent - scaledExtent) / 2f - origin
    }
    // Example: origin 100, viewport 1000, scaled 1600 gives range [−700, −100]; −100 puts the
    // content's left edge at 0 and −700 puts its right edge at 1000.
    return value.coerceIn(viewportExtent - origin - scaledExtent, -origin)
}

/**
 * Limits pan on both axes for the given zoom so the view cannot drift past the content.
 */
private fun clampPanOffset(
    pan: Offset,
    canvasSize: IntSize,
    layout: ImageLayout,
    zoom: Float
): Offset {
    // With no measured canvas or layout there is nothing to align to, so pan resets.
    if (canvasSize.width <= 0 || canvasSize.height <= 0 ||
        layout.size.width <= 0f || layout.size.height <= 0f
    ) {
        return Offset.Zero
    }
    // At zoom 1 or below the content fits exactly, so it stays at its fitted position.
    if (zoom <= 1f) return Offset.Zero
    val scaledWidth = layout.size.width * zoom
    val scaledHeight = layout.size.height * zoom
    return Offset(
        clampPanAxis(pan.x, canvasSize.width.toFloat(), layout.size.width, scaledWidth, layout.topLeft.x),
        clampPanAxis(pan.y, canvasSize.height.toFloat(), layout.size.height, scaledHeight, layout.topLeft.y)
    )
}

/**
 * The empty check matters because reduce throws on an empty list.
 */
private fun averageOffset(points: List<Offset>): Offset {
    if (points.isEmpty()) return Offset.Zero
    return points.reduce { acc, point -> acc + point } / points.size.toFloat()
}

/**
 * Mean straight-line distance from the centroid; one finger gives 0, which the zoom code treats as
 * "no pinch".
 */
private fun averageDistanceToCentroid(points: List<Offset>, centroid: Offset): Float {
    if (points.isEmpty()) return 0f
    var total = 0.0
    for (point in points) {
        total += hypot((point.x - centroid.x).toDouble(), (point.y - centroid.y).toDouble())
    }
    return total.toFloat() / points.size
}

// 在两点之间按约 3 像素的间隔插值（不含起点）
private fun interpolateOffsets(start: Offset, end: Offset): List<Offset> {
    // Step count is distance / 3 rounded up, at least 1. From (0,0) to (10,0): ceil(3.33) = 4,
    // giving points at x 2.5, 5, 7.5, 10. Zero distance still yields one copy of end.
    val steps = ceil(hypot((end.x - start.x).toDouble(), (end.y - start.y).toDouble()) / 3.0)
        .toInt()
        .coerceAtLeast(1)
    return buildList(steps) {
        for (step in 1..steps) {
            val fraction = step.toFloat() / steps
            add(
                Offset(
                    (end.x - start.x) * fraction + start.x,
                    (end.y - start.y) * fraction + start.y
                )
            )
        }
    }
}

// 将图像内坐标转换为百分比坐标的保护点
private fun sampleStroke(
    points: List<Offset>,
    brushPercent: Int,
    layoutSize: Size,
    mode: EditorInteractionMode
): List<ManualFaceProtectPoint> {
    // Percent of the fitted image size, so points stay valid whatever the zoom or screen. x 200 in
    // an 800-wide layout gives 25%. Values are clamped to 0..100, radiusPercent takes brushPercent
    // unchanged, and only the first point is flagged strokeStart.
    return points.mapIndexed { index, point ->
        ManualFaceProtectPoint(
            xPercent = (point.x / layoutSize.width * 100f).coerceIn(0f, 100f),
            yPercent = (point.y / layoutSize.height * 100f).coerceIn(0f, 100f),
            radiusPercent = brushPercent,
            editMode = mode.toManualEditMode(),
            strokeStart = index == 0
        )
    }
}

/**
 * Previews the stroke being drawn as a rounded polyline in layout coordinates.
 */
private fun DrawScope.drawLiveStrokeOverlay(
    points: List<Offset>,
    brushPercent: Int,
    layoutSize: Size,
    mode: EditorInteractionMode
) {
    // Nothing to show for an empty stroke or in navigation mode.
    if (points.isEmpty() || mode == EditorInteractionMode.NAVIGATE) return
    val strokePath = Path().apply {
        moveTo(points.first().x, points.first().y)
        for (index in 1 until points.size) {
            lineTo(points[index].x, points[index].y)
        }
    }
    // ADD and ERASE get distinct colors so the user can tell which mode the live stroke will
    // apply.
    val strokeColor = when (mode) {
        EditorInteractionMode.ADD -> Color(0x8000C853)
        EditorInteractionMode.ERASE -> Color(0x99FF6B6B)
        EditorInteractionMode.NAVIGATE -> Color.Transparent
    }
    // Width treats brushPercent as a radius measured against the shorter layout side, doubled for
    // diameter: 3% of 800 is 24, so the line is 48 wide.
    drawPath(
        path = strokePath,
        color = strokeColor,
        style = Stroke(
            width = brushPercent / 100f * min(layoutSize.width, layoutSize.height) * 2f,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )
    )
}

/**
 * Inverts the draw transform. With topLeft (100,0), pan (−100,−50), zoom 2, screen (300,250) maps
 * to ((300−100+100)/2, (250−0+50)/2) = (150,150).
 */
private fun screenToImageOffset(
    screenOffset: Offset,
    layout: ImageLayout,
    pan: Offset,
    zoom: Float
): Offset? {
    // Guards the division and the bounds check against an unmeasured layout or non-positive zoom.
    if (layout.size.width <= 0f || layout.size.height <= 0f || zoom <= 0f) return null
    val local = (screenOffset - layout.topLeft - pan) / zoom
    val inImageBounds = local.x in 0f..layout.size.width && local.y in 0f..layout.size.height
    // Points outside the fitted image rectangle return null, so callers skip them.
    if (!inImageBounds) return null
    return local
}

/**
 * Makes a mutable copy the canvas owns and later recycles.
 */
private fun Bitmap.toUiSafeCopy(): Bitmap? {
    if (isRecycled) return null
    // A null config falls back to ARGB_8888 so the copy can still be made.
    val config = this.config ?: Bitmap.Config.ARGB_8888
    // Any throwable from copy is swallowed and reported as null.
    return runCatching { copy(config, true) }.getOrNull()
}
