/*
 * Shows a bitmap scaled to fit its bounds and centered, with user zoom and pan on top, and draws
 * stickers, face boxes and the selection outline in bitmap pixel coordinates. Gesture handling
 * goes to handleFaceStickerGestures, which reads bounds, pan, zoom and the newest callbacks
 * through getters and writes pan and zoom back through callbacks. Drawing and hit testing use the
 * same mapping: canvas point = origin + image point × baseScale × zoom, which baseScale, origin
 * and imagePoint define.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/**
 * 脸贴预览画布：绘制原图、脸贴和人脸框，并处理选择、平移、缩放和旋转手势。
 *
 * @param bitmap 源位图
 * @param stickerBitmap 贴片图
 * @param faces 人脸矩形框列表
 * @param placements 脸贴放置列表
 * @param selectedFaceIndex 当前选中的人脸索引
 * @param readOnly 为 true 时只可移动和缩放画面
 * @param showFaces 是否显示人脸框
 * @param global 全局贴片设置
 * @param onlyThisFace 是否只贴当前人脸
 * @param resetKey 视图重置键
 * @param onSelect 选择人脸回调
 * @param onGestureStart 手势开始回调
 * @param onTransform 变换贴片回调
 * @param enlarged 是否为大图模式（只可移动和缩放画面）
 * @param showAllPlacements 是否显示所有脸贴的边框
 * @param contentDescription 无障碍描述文案，为空时使用默认文案
 * @param automaticNavigation 是否自动导航
 */
@Composable
fun FaceStickerPreviewCanvas(
    bitmap: Bitmap,
    stickerBitmap: Bitmap?,
    faces: List<RectF>,
    placements: List<FilmFaceStickerPlacement>,
    selectedFaceIndex: Int,
    readOnly: Boolean,
    showFaces: Boolean,
    global: FilmFaceStickerSettings,
    onlyThisFace: Boolean,
    resetKey: Int,
    onSelect: (Int) -> Unit,
    onGestureStart: () -> Unit,
    onTransform: (Int, FilmFaceStickerSettings) -> Unit,
    enlarged: Boolean = false,
    showAllPlacements: Boolean = false,
    contentDescription: String? = null,
    automaticNavigation: Boolean = false
) {
    // When true, every gesture only moves or zooms the view and never edits a placement.
    val viewing = readOnly || enlarged
    var bounds by remember { mutableStateOf(IntSize.Zero) }
    // Zoom and pan are keyed on the bitmap size, so a bitmap with different dimensions starts
    // fitted again, while a same-size bitmap keeps the current view.
    var zoom by remember(bitmap.width, bitmap.height) { mutableStateOf(1f) }
    var pan by remember(bitmap.width, bitmap.height) { mutableStateOf(Offset.Zero) }
    val density = LocalDensity.current.density

    // A change of resetKey restores the fitted view. The effect also runs on first composition,
    // where the values are already the defaults.
    LaunchedEffect(resetKey) {
        zoom = 1f
        pan = Offset.Zero
    }

    // The pointerInput coroutine restarts only when its keys change, so these holders let it read
    // the newest placements and callbacks instead of the ones captured when it started.
    val latestPlacements by rememberUpdatedState(placements)
    val latestSelect by rememberUpdatedState(onSelect)
    val latestOnlyThisFace by rememberUpdatedState(onlyThisFace)
    val latestGlobal by rememberUpdatedState(global)
    val latestStart by rememberUpdatedState(onGestureStart)
    val latestTransform by rememberUpdatedState(onTransform)

    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            .onSizeChanged { bounds = it }
            .semantics {
                // An explicit description wins. Otherwise the text depends only on enlarged, not
                // on readOnly.
                this.contentDescription = contentDescription ?: if (enlarged) {
                    "脸贴大图，只可移动和缩放画面"
                } else {
                    "第一张头像脸贴预览，可在图中选择人脸、移动、缩放和旋转脸贴"
                }
            }
            .pointerInput(viewing, automaticNavigation, bitmap.width, bitmap.height) {
                // Bounds, pan and zoom are passed as getters so each pointer event sees current
                // values without restarting the detector.
                handleFaceStickerGestures(
                    density = density,
                    automaticNavigation = automaticNavigation,
                    viewing = viewing,
                    bitmap = bitmap,
                    bounds = { bounds },
                    pan = { pan },
                    zoom = { zoom },
                    latestPlacements = { latestPlacements },
                    latestSelect = { latestSelect },
                    latestOnlyThisFace = { latestOnlyThisFace },
                    latestGlobal = { latestGlobal },
                    latestStart = { latestStart },
                    latestTransform = { latestTransform },
                    onPanChange = { newPan -> pan = newPan },
                    onScaleChange = { newScale -> zoom = newScale }
                )
            }
    ) {
        drawFaceStickerCanvasContent(
            bitmap = bitmap,
            stickerBitmap = stickerBitmap,
            faces = faces,
            placements = placements,
            selectedFaceIndex = selectedFaceIndex,
            showFaces = showFaces,
            enlarged = enlarged,
            showAllPlacements = showAllPlacements,
            viewing = viewing,
            bounds = bounds,
            pan = pan,
            zoom = zoom,
            density = density
        )
    }
}

/**
 * Takes the smaller axis ratio so the whole bitmap fits. For example, 1000×500 in 400×400 gives
 * min(0.4, 0.8) = 0.4. The 0.0001 floor keeps it positive when bounds are still zero, because
 * callers divide by it.
 */
internal fun baseScale(bitmap: Bitmap, bounds: IntSize): Float =
    maxOf(
        minOf(
            bounds.width.toFloat() / bitmap.width.toFloat(),
            bounds.height.toFloat() / bitmap.height.toFloat()
        ),
        0.0001f
    )

/**
 * Centers the fitted bitmap and then adds pan. Continuing the example, x = (400 − 400) / 2 = 0 and
 * y = (400 − 200) / 2 = 100. Zoom is not applied here, so pan alone carries any shift that zoom
 * introduces.
 */
internal fun origin(bitmap: Bitmap, bounds: IntSize, pan: Offset): Offset {
    val scale = baseScale(bitmap, bounds)
    return Offset(
        x = (bounds.width - bitmap.width * scale) / 2f,
        y = (bounds.height - bitmap.height * scale) / 2f
    ) + pan
}

/**
 * Inverts the drawing transform. With origin (0,100), scale 0.4 and zoom 2, canvas (200,180) maps
 * to (200 / 0.8, 80 / 0.8) = (250,100).
 */
internal fun imagePoint(bitmap: Bitmap, bounds: IntSize, pan: Offset, zoom: Float, canvasPoint: Offset): Offset =
    (canvasPoint - origin(bitmap, bounds, pan)) / (baseScale(bitmap, bounds) * zoom)

/**
 * 执行图片平移缩放变换，绘制原图、脸贴、人脸框以及脸贴边框和控制点。
 */
private fun DrawScope.drawFaceStickerCanvasContent(
    bitmap: Bitmap,
    stickerBitmap: Bitmap?,
    faces: List<RectF>,
    placements: List<FilmFaceStickerPlacement>,
    selectedFaceIndex: Int,
    showFaces: Boolean,
    enlarged: Boolean,
    showAllPlacements: Boolean,
    viewing: Boolean,
    bounds: IntSize,
    pan: Offset,
    zoom: Float,
    density: Float
) {
    // The saved count lets the final restoreToCount undo the translate, the scale and any leftover
    // state.
    val canvas = drawContext.canvas.nativeCanvas
    val state = canvas.save()
    val origin = origin(bitmap, bounds, pan)
    val scale = baseScale(bitmap, bounds) * zoom
    // Translate comes before scale, so everything after this is drawn in bitmap pixels.
    canvas.translate(origin.x, origin.y)
    canvas.scale(scale, scale)
    canvas.drawBitmap(bitmap, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
    // Stickers are drawn under the face boxes and outlines. Nothing is drawn when there is no
    // sticker bitmap.
    stickerBitmap?.let { FilmApplicatorRenderer.drawFaceStickerPlacements(canvas, it, placements) }
    val facePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // Dividing by scale keeps the stroke at a fixed dp width on screen at any zoom.
        strokeWidth = (if (enlarged || showAllPlacements) 1f else 1.5f) * density / scale
        color = Color.rgb(0, 170, 100)
    }
    if (showFaces) faces.forEach {
        canvas.drawRect(it, facePaint)
    }
    // Outlines for all placements appear only with showFaces. Outside viewing mode, the selected
    // face is skipped because the selection outline below draws it.
    if (enlarged || showAllPlacements) {
        if (showFaces) {
            placements.filter { viewing || it.faceIndex != selectedFaceIndex }.forEach { placement ->
                val rect = placement.contentRect
                val save = canvas.save()
                // Rotates about the content center to match the sticker, and restores after each
                // placement.
                canvas.rotate(placement.settings.rotation.toFloat(), rect.centerX(), rect.centerY())
                // This changes the shared paint, so the selection outline below also uses this
                // blue.
                facePaint.color = Color.rgb(0, 135, 220)
                canvas.drawRect(rect, facePaint)
                canvas.restoreToCount(save)
            }
        }
    }
    // The selection outline is hidden in enlarged mode, and also when all placements are shown in
    // viewing mode.
    if (!enlarged && (!showAllPlacements || !viewing)) {
        placements.find { it.faceIndex == selectedFaceIndex }?.let { placement ->
            val rect = placement.contentRect
            // A negative inset grows the rect by 10 dp on screen. This is the same padding the
            // gesture handler uses for hit areas.
            val outline = RectF(rect).apply { inset(-10f * density / scale, -10f * density / scale) }
            val save = canvas.save()
            canvas.rotate(placement.settings.rotation.toFloat(), rect.centerX(), rect.centerY())
            facePaint.color = Color.rgb(0, 135, 220)
            canvas.drawRect(outline, facePaint)
            // Draws corner dots 3.5 dp wide, plus a larger dot 33 dp above the content top.
            // handleTop in the gesture handler uses the same 33 dp offset for rotation hits.
            val handle = 3.5f * density / scale
            // FILL stays set on this paint, which is created fresh for each draw.
            facePaint.style = Paint.Style.FILL
            listOf(
                Offset(outline.left, outline.top),
                Offset(outline.right, outline.top),
                Offset(outline.left, outline.bottom),
                Offset(outline.right, outline.bottom)
            ).forEach {
                canvas.drawCircle(it.x, it.y, handle, facePaint)
            }
            canvas.drawCircle(
                rect.centerX(),
                rect.top - 33f * density / scale,
                handle * 1.3f,
                facePaint
            )
            canvas.restoreToCount(save)
        }
    }
    canvas.restoreToCount(state)
}
