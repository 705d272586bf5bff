/*
 * Builds and inspects face-protection masks, ARGB bitmaps whose alpha marks the protected area.
 * composeFaceProtectMask starts from a copy of the automatic mask or a blank bitmap, paints manual
 * brush strokes on it, then widens it with a soft outer feather computed from a chamfer distance
 * transform. buildFaceReviewPreviewBitmap shrinks the avatar and overlays a flat green tint of
 * whichever mask applies. isSuspiciousReviewMask flags masks that cover nearly the whole image.
 * protectedRegionBounds finds the bounding boxes of connected opaque regions and caches them per
 * bitmap, keyed by generationId, inside a synchronized method.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import java.util.WeakHashMap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

object FilmFaceMaskComposer {
    /**
     * Sampling grid is capped at 96 cells per axis, so at most 9216 pixels are read however large
     * the mask is.
     */
    private const val REVIEW_MASK_SAMPLE_GRID = 96
    private const val REVIEW_MASK_CORE_DISPLAY_ALPHA = 128
    /**
     * Fallback core threshold, used only when no pixel reaches CORE_ALPHA_THRESHOLD, so a faint
     * mask still seeds the feather.
     */
    private const val MIN_VISIBLE_ALPHA_THRESHOLD = 0.05f
    private const val CORE_ALPHA_THRESHOLD = 0.5f
    /**
     * Feather exponent runs from 2.2 at strength 0 (fast falloff, thin halo) to 0.35 at strength
     * 100 (slow falloff, broad halo).
     */
    private const val WEAK_FEATHER_POWER = 2.2f
    private const val STRONG_FEATHER_POWER = 0.35f
    /**
     * Distances are fixed point: one pixel step is 256 and a diagonal step is 362, about 256 times
     * sqrt(2).
     */
    private const val DISTANCE_SCALE = 256
    private const val DIAGONAL_DISTANCE_SCALE = 362
    /**
     * A quarter of Int.MAX_VALUE, so adding a step cost to an unreached pixel cannot overflow.
     */
    private const val INF_DISTANCE = Int.MAX_VALUE / 4
    private const val REVIEW_MASK_GREEN_RGB = 0x00_C8_53
    private const val MAX_OUTER_FEATHER_PX = 200

    /**
     * Maps each bitmap weakly to its generationId and bounds, so entries vanish with the bitmap;
     * WeakHashMap is not thread-safe, so it is touched only inside the synchronized
     * protectedRegionBounds.
     */
    private val protectedBoundsCache = WeakHashMap<Bitmap, Pair<Int, List<RectF>>>()

    /**
     * Always returns a new mutable ARGB bitmap, owned by the caller, no larger than maxSize on its
     * longest side; the avatar itself is never drawn on.
     */
    fun buildFaceReviewPreviewBitmap(
        avatar: Bitmap,
        autoMask: Bitmap?,
        previewMask: Bitmap?,
        manualPoints: List<ManualFaceProtectPoint>,
        maxSize: Int
    ): Bitmap {
        val base = createPreviewBitmap(avatar, maxSize)
        // Once manual points exist, only the preview mask is shown.
        val effectiveMask = if (manualPoints.isNotEmpty() || previewMask != null) previewMask else autoMask
        // A preview mask is also chosen when it is non-null with no manual points; with manual
        // points but no preview mask, nothing is drawn and the plain copy comes back.
        if (effectiveMask == null && manualPoints.isEmpty()) {
            return base
        }
        val canvas = Canvas(base)
        effectiveMask?.let { mask ->
            val destRect = RectF(0f, 0f, base.width.toFloat(), base.height.toFloat())
            // The mask may differ in resolution from the shrunk avatar, so it is stretched with
            // filtering into a temporary bitmap of exactly the preview size.
            val resizedMask = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
            Canvas(resizedMask).drawBitmap(
                mask,
                null,
                destRect,
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { isFilterBitmap = true }
            )
            // Replaces the mask's pixels with a two-level green overlay before it is composited.
            tintReviewMaskForDisplay(resizedMask)
            canvas.drawBitmap(resizedMask, 0f, 0f, null)
            safeRecycle(resizedMask)
        }
        return base
    }

    /**
     * Returns null only when there are no manual points and no autoMask; otherwise it returns a
     * new bitmap, so the caller's autoMask is never modified.
     */
    fun composeFaceProtectMask(
        width: Int,
        height: Int,
        autoMask: Bitmap?,
        manualPoints: List<ManualFaceProtectPoint>,
        featherPx: Int,
        featherStrength: Int
    ): Bitmap? {
        // A single ADD point anywhere in the list discards the automatic mask and starts from a
        // fully transparent bitmap; erase-only edits work on a copy of autoMask.
        val baseMask = if (manualPoints.any { it.editMode == ManualFaceEditMode.ADD }) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        } else {
            autoMask?.copy(Bitmap.Config.ARGB_8888, true)
        }
        if (manualPoints.isEmpty()) {
            return baseMask?.let { applyOuterFeather(it, featherPx, featherStrength) }
        }

        // Erase points with no autoMask paint on a blank bitmap, so the result stays empty apart
        // from any feather.
        val mask = baseMask ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(mask)
        val shortSide = min(width, height)
        var prevPoint: ManualFaceProtectPoint? = null
        manualPoints.forEach { point ->
            val radius = shortSide * (point.radiusPercent / 100f)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                style = Paint.Style.STROKE
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
                // Stroke width 2r with round caps makes drawPoint a disk of radius r and drawLine
                // a capsule of that thickness.
                strokeWidth = radius * 2f
                xfermode = when (point.editMode) {
                    ManualFaceEditMode.ADD -> null
                    // CLEAR zeroes every pixel under the stroke, erasing any protection painted
                    // earlier in the list.
                    ManualFaceEditMode.ERASE -> PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                }
            }
            // Coordinates are percentages of the mask size; xPercent 50 on width 400 gives x =
            // 200.
            val x = width * (point.xPercent / 100f)
            val y = height * (point.yPercent / 100f)
            val previous = prevPoint
            // Consecutive points of the same mode are joined into one stroke unless the point
            // starts a new stroke; otherwise a lone disk is drawn, so switching mode breaks the
            // line.
            if (previous != null && !point.strokeStart && previous.editMode == point.editMode) {
                val prevX = width * (previous.xPercent / 100f)
                val prevY = height * (previous.yPercent / 100f)
                canvas.drawLine(prevX, prevY, x, y, paint)
            } else {
                canvas.drawPoint(x, y, paint)
            }
            prevPoint = point
        }
        return applyOuterFeather(mask, featherPx, featherStrength)
    }

    /**
     * Returns true when the visible area is almost the whole image; null, empty or fully
     * transparent masks return false.
     */
    fun isSuspiciousReviewMask(mask: Bitmap?): Boolean {
        if (mask == null || mask.width <= 0 || mask.height <= 0) {
            return false
        }
        val grid = min(mask.width, REVIEW_MASK_SAMPLE_GRID)
        val gridHeight = min(mask.height, REVIEW_MASK_SAMPLE_GRID)
        var visibleCount = 0
        var minX = grid
        var minY = gridHeight
        var maxX = -1
        var maxY = -1
        for (y in 0 until gridHeight) {
            // Samples cell centres; with height 1000 and 96 rows, row 0 reads pixel (0.5 * 1000 /
            // 96) = 5.
            val sampleY = ((y + 0.5f) * mask.height / gridHeight).toInt().coerceIn(0, mask.height - 1)
            for (x in 0 until grid) {
                val sampleX = ((x + 0.5f) * mask.width / grid).toInt().coerceIn(0, mask.width - 1)
                val alpha = (mask.getPixel(sampleX, sampleY) ushr 24) and 0xFF
                // Alpha at or below 24 counts as empty, so faint antialiasing does not raise
                // coverage.
                if (alpha <= 24) {
                    continue
                }
                visibleCount++
                if (x < minX) minX = x
                if (y < minY) minY = y
                if (x > maxX) maxX = x
                if (y > maxY) maxY = y
            }
        }
        if (visibleCount == 0) {
            return false
        }
        val coverage = visibleCount / (grid * gridHeight).toFloat()
        val bboxWidthRatio = (maxX - minX + 1).coerceAtLeast(0) / grid.toFloat()
        val bboxHeightRatio = (maxY - minY + 1).coerceAtLeast(0) / gridHeight.toFloat()
        // On a 96x96 grid this means more than 7833 visible cells, or more than 6451 cells with
        // the bounding box spanning at least 93 cells on both axes.
        return coverage > 0.85f || coverage > 0.70f && bboxWidthRatio > 0.96f && bboxHeightRatio > 0.96f
    }

    @Synchronized
    fun protectedRegionBounds(mask: Bitmap): List<RectF> {
        // generationId changes whenever the bitmap's pixels change, so a cached result is reused
        // only for unchanged content.
        val generationId = mask.generationId
        val cached = protectedBoundsCache[mask]
        if (cached != null && cached.first == generationId) {
            // Copies are returned, so a caller mutating a RectF cannot corrupt the cache.
            return cached.second.map { RectF(it) }
        }

        // One horizontal stretch of opaque pixels on a row, columns left inclusive to right
        // exclusive.
        data class Run(
            val left: Int,
            val right: Int,
            val label: Int
        )

        val width = mask.width
        val height = mask.height
        val rowBuffer = IntArray(width)
        var previousRuns: List<Run> = emptyList()
        // labelParents holds each label's union-find parent; labelBounds is only meaningful at a
        // root, where it covers the whole merged region.
        val labelParents = ArrayList<Int>()
        val labelBounds = ArrayList<RectF>()

        // Union-find lookup with path compression.
        fun findRoot(label: Int): Int {
            var current = label
            while (labelParents[current] != current) {
                current = labelParents[current]
            }
            var node = label
            while (labelParents[node] != node) {
                val next = labelParents[node]
                labelParents[node] = current
                node = next
            }
            return current
        }

        // Label opaque row runs, merging runs that touch runs of the previous row.
        for (y in 0 until height) {
            // Reads one row at a time, so memory beyond the labels stays at one row of ints.
            mask.getPixels(rowBuffer, 0, width, 0, y, width, 1)
            val currentRuns = mutableListOf<Run>()
            var x = 0
            var previousIndex = 0
            while (x < width) {
                if ((rowBuffer[x] ushr 24) < 128) {
                    x++
                    continue
                }
                val start = x
                while (x < width && (rowBuffer[x] ushr 24) >= 128) {
                    x++
                }
                val end = x
                // Runs of the previous row are in left-to-right order, so this index only moves
                // forward; a run whose right equals start is kept because it touches diagonally.
                while (previousIndex < previousRuns.size && previousRuns[previousIndex].right < start) {
                    previousIndex++
                }

                var bestLabel = -1
                // Scanning starts from previousIndex without advancing it, because the next run on
                // this row may overlap the same previous run.
                var scanIndex = previousIndex
                // Including left equal to end catches a diagonal neighbour, which makes
                // connectivity 8-way.
                while (scanIndex < previousRuns.size && previousRuns[scanIndex].left <= end) {
                    val root = findRoot(previousRuns[scanIndex].label)
                    if (bestLabel < 0) {
                        bestLabel = root
                    } else {
                        val bestRoot = findRoot(bestLabel)
                        // A run that bridges two labels merges them; in a U shape the two arms
                        // carry separate labels until the bottom run joins them here.
                        if (bestRoot != root) {
                            val mergedRoot = bestRoot
                            // The earlier root survives and absorbs the other root's box, so no
                            // area is lost.
                            labelParents[root] = mergedRoot
                            labelBounds[mergedRoot].union(labelBounds[root])
                            bestLabel = mergedRoot
                        } else {
                            bestLabel = bestRoot
                        }
                    }
                    scanIndex++
                }

                if (bestLabel < 0) {
                    // An unconnected run gets the next index as a fresh label that is its own
                    // root.
                    bestLabel = labelParents.size
                    labelParents += bestLabel
                    labelBounds += RectF(
                        start.toFloat(),
                        y.toFloat(),
                        end.toFloat(),
                        (y + 1).toFloat()
                    )
                } else {
                    val root = findRoot(bestLabel)
                    labelBounds[root].union(
                        start.toFloat(),
                        y.toFloat(),
                        end.toFloat(),
                        (y + 1).toFloat()
                    )
                    // Storing the root keeps the next row's lookups short.
                    bestLabel = root
                }
                currentRuns += Run(start, end, bestLabel)
            }
            previousRuns = currentRuns
        }

        // Each remaining root is exactly one connected region.
        val rootLabels = labelBounds.indices
            .filter { findRoot(it) == it }

        return rootLabels
            .map { labelBounds[it] }
            .sortedWith(compareBy<RectF> { it.left }.thenBy { it.top })
            .also { bounds ->
                protectedBoundsCache[mask] = generationId to bounds
            }
            .map { RectF(it) }
    }

    /**
     * Binarizes in place: alpha of 127 or more becomes the fixed green at alpha 128, anything
     * lower becomes fully transparent, and the original colours are dropped.
     */
    private fun tintReviewMaskForDisplay(mask: Bitmap) {
        val width = mask.width
        val height = mask.height
        val total = width * height
        val pixels = IntArray(total)
        mask.getPixels(pixels, 0, width, 0, 0, width, height)
        for (i in 0 until total) {
            val alpha = (pixels[i] ushr 24) and 0xFF
            val displayAlpha = if (alpha >= 127) REVIEW_MASK_CORE_DISPLAY_ALPHA else 0
            pixels[i] = (displayAlpha shl 24) or REVIEW_MASK_GREEN_RGB
        }
        mask.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    /**
     * A source already within maxSize is just copied; otherwise the longest side is scaled to
     * maxSize, so 2000x1000 with maxSize 500 becomes 500x250, and the intermediate scaled bitmap
     * is recycled after copying.
     */
    private fun createPreviewBitmap(bitmap: Bitmap, maxSize: Int): Bitmap {
        val sourceMaxSide = max(bitmap.width, bitmap.height)
        if (sourceMaxSide <= maxSize) {
            return bitmap.copy(Bitmap.Config.ARGB_8888, true)
        }
        val scale = maxSize.toFloat() / sourceMaxSide.toFloat()
        val scaledWidth = (bitmap.width * scale).toInt().coerceAtLeast(1)
        val scaledHeight = (bitmap.height * scale).toInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
        return try {
            scaled.copy(Bitmap.Config.ARGB_8888, true)
        } finally {
            safeRecycle(scaled)
        }
    }

    /**
     * Modifies the bitmap in place and returns it; a zero radius or a one-pixel dimension returns
     * it untouched, otherwise every pixel's RGB is forced to white.
     */
    private fun applyOuterFeather(bitmap: Bitmap, featherPx: Int, featherStrength: Int): Bitmap {
        val safeRadiusPx = featherPx.coerceIn(0, MAX_OUTER_FEATHER_PX)
        if (safeRadiusPx <= 0 || bitmap.width <= 1 || bitmap.height <= 1) {
            return bitmap
        }

        val strength = featherStrength.coerceIn(0, 100) / 100f
        // Strength 50 gives an exponent of 2.2 - 0.5 * 1.85 = 1.275.
        val featherPower = WEAK_FEATHER_POWER - (strength * (WEAK_FEATHER_POWER - STRONG_FEATHER_POWER))
        val width = bitmap.width
        val height = bitmap.height
        val pixelCount = width * height
        val packedPixels = IntArray(pixelCount)
        bitmap.getPixels(packedPixels, 0, width, 0, 0, width, height)

        val coreAlpha = FloatArray(pixelCount) { ((packedPixels[it] ushr 24) and 0xFF) / 255f }
        // The core is the pixels at 0.5 alpha or above, or at 0.05 when none reach 0.5.
        val visibleThreshold = if (coreAlpha.any { it >= CORE_ALPHA_THRESHOLD }) {
            CORE_ALPHA_THRESHOLD
        } else {
            MIN_VISIBLE_ALPHA_THRESHOLD
        }
        val outsideDistance = buildOutsideDistances(
            coreAlpha = coreAlpha,
            width = width,
            height = height,
            visibleThreshold = visibleThreshold
        )
        val maxDistance = safeRadiusPx * DISTANCE_SCALE

        for (index in 0 until pixelCount) {
            val originalAlpha = coreAlpha[index]
            val distance = outsideDistance[index]
            // Core pixels have distance 0 and pixels beyond the radius get nothing; with radius 10
            // (maxDistance 2560), a pixel 5 px out has normalized 0.5, giving about 0.22 alpha at
            // exponent 2.2 and 0.78 at 0.35.
            val featherAlpha = if (distance <= 0 || distance > maxDistance) {
                0f
            } else {
                val normalizedDistance = distance.toFloat() / maxDistance.toFloat()
                (1f - normalizedDistance).pow(featherPower)
            }
            // Taking the maximum means feathering only adds alpha and never thins the original
            // mask.
            val finalAlpha = max(originalAlpha, featherAlpha)
            val alphaInt = (finalAlpha * 255f).toInt().coerceIn(0, 255)
            packedPixels[index] = (alphaInt shl 24) or 0x00FFFFFF
        }

        bitmap.setPixels(packedPixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    // Two-pass chamfer distance transform; distances are scaled by DISTANCE_SCALE,
    // diagonal steps approximate sqrt(2) * DISTANCE_SCALE.
    private fun buildOutsideDistances(
        coreAlpha: FloatArray,
        width: Int,
        height: Int,
        visibleThreshold: Float
    ): IntArray {
        // Core pixels start at 0 and all others at INF_DISTANCE; when no core exists everything
        // stays INF and no feather is produced. One step right and two down measures 362 + 256 =
        // 618, about 2.41 px against the exact 2.24.
        val pixelCount = coreAlpha.size
        val distances = IntArray(pixelCount) { INF_DISTANCE }

        for (index in 0 until pixelCount) {
            if (coreAlpha[index] >= visibleThreshold) {
                distances[index] = 0
            }
        }

        // Forward pass spreads distances from the left, upper-left, up and upper-right neighbours.
        for (y in 0 until height) {
            for (x in 0 until width) {
                val index = y * width + x
                var best = distances[index]
                if (x > 0) {
                    best = min(best, distances[index - 1] + DISTANCE_SCALE)
                }
                if (y > 0) {
                    val upIndex = index - width
                    best = min(best, distances[upIndex] + DISTANCE_SCALE)
                    if (x > 0) {
                        best = min(best, distances[upIndex - 1] + DIAGONAL_DISTANCE_SCALE)
                    }
                    if (x + 1 < width) {
                        best = min(best, distances[upIndex + 1] + DIAGONAL_DISTANCE_SCALE)
                    }
                }
                distances[index] = best
            }
        }

        // Backward pass adds the right, lower and lower diagonal neighbours, so each pixel sees
        // its nearest core pixel in any direction.
        for (y in height - 1 downTo 0) {
            for (x in width - 1 downTo 0) {
                val index = y * width + x
                var best = distances[index]
                if (x + 1 < width) {
                    best = min(best, distances[index + 1] + DISTANCE_SCALE)
                }
                if (y + 1 < height) {
                    val downIndex = index + width
                    best = min(best, distances[downIndex] + DISTANCE_SCALE)
                    if (x > 0) {
                        best = min(best, distances[downIndex - 1] + DIAGONAL_DISTANCE_SCALE)
                    }
                    if (x + 1 < width) {
                        best = min(best, distances[downIndex + 1] + DIAGONAL_DISTANCE_SCALE)
                    }
                }
                distances[index] = best
            }
        }

        return distances
    }

}
