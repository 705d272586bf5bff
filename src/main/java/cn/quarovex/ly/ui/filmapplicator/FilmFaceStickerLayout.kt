/*
 * Works out where a sticker bitmap is drawn over each face. contentBounds finds the part of the
 * bitmap that holds content, either from percentages the caller gives or by scanning pixel alpha.
 * Scanned results are cached per bitmap. placements scales that content to fit a share of each
 * face rect, puts it in one of nine anchor cells plus an offset, and derives the full bitmap rect
 * that lands the content there.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.graphics.Bitmap
import android.graphics.RectF
import java.util.WeakHashMap
import kotlin.math.max
import kotlin.math.min

internal object FilmFaceStickerLayout {
    /**
     * There is one label per anchor index 0..8, in the order placements reads them: index % 3 is
     * the column and index / 3 is the row.
     */
    val anchorLabels: List<String> = listOf("左上", "上中", "右上", "居左", "居中", "居右", "左下", "下中", "右下")

    // Measured content bounds per bitmap, tagged with the bitmap's generation id at measurement time.
    private val measuredBounds = WeakHashMap<Bitmap, Pair<Int, RectF?>>()

    /**
     * Returns content bounds in bitmap pixels, or null when every pixel is fully transparent. It
     * is synchronized because the cache is shared and WeakHashMap is not thread-safe.
     */
    @Synchronized
    fun contentBounds(
        bitmap: Bitmap,
        contentBounds: FilmStickerContentBounds? = null,
    ): RectF? {
        val normalizedBounds = contentBounds?.sanitized()
        if (normalizedBounds != null) {
            // Given bounds are percentages, so right = 50 on a 400 px wide bitmap gives x = 200.
            // No scan or caching happens on this path.
            return RectF(
                bitmap.width * normalizedBounds.left / 100f,
                bitmap.height * normalizedBounds.top / 100f,
                bitmap.width * normalizedBounds.right / 100f,
                bitmap.height * normalizedBounds.bottom / 100f,
            )
        }
        val generationId = bitmap.generationId
        // A cached entry is reused only while the generation id is unchanged. A copy is returned
        // so callers cannot alter the cached rect.
        measuredBounds[bitmap]
            ?.takeIf { it.first == generationId }
            ?.let { return it.second?.let(::RectF) }

        var maxAlpha = 0
        val row = IntArray(bitmap.width)
        for (y in 0 until bitmap.height) {
            bitmap.getPixels(row, 0, bitmap.width, 0, y, bitmap.width, 1)
            row.forEach { color -> maxAlpha = max(maxAlpha, color ushr 24) }
        }
        if (maxAlpha == 0) {
            measuredBounds[bitmap] = Pair(generationId, null)
            return null
        }

        // Pixels fainter than 1/32 of the strongest alpha are treated as empty.
        val alphaThreshold = max(1, maxAlpha / 32)
        // The sentinels start outside the bitmap. The threshold never exceeds maxAlpha, so at
        // least one pixel always passes and replaces them. With maxAlpha 255 the threshold is 7.
        var left = bitmap.width
        var top = bitmap.height
        var right = -1
        var bottom = -1
        for (y in 0 until bitmap.height) {
            bitmap.getPixels(row, 0, bitmap.width, 0, y, bitmap.width, 1)
            row.forEachIndexed { x, color ->
                if ((color ushr 24) >= alphaThreshold) {
                    left = min(left, x)
                    top = min(top, y)
                    right = max(right, x)
                    bottom = max(bottom, y)
                }
            }
        }
        // Right and bottom are exclusive, so a single opaque pixel at (3, 5) yields 3, 5, 4, 6.
        val bounds = RectF(left.toFloat(), top.toFloat(), right + 1f, bottom + 1f)
        measuredBounds[bitmap] = Pair(generationId, bounds)
        return RectF(bounds)
    }

    fun placements(
        bitmap: Bitmap,
        faceRects: List<RectF>,
        settings: FilmFaceStickerSettings,
        overrides: Map<Int, FilmFaceStickerSettings> = emptyMap(),
        contentBounds: FilmStickerContentBounds? = null,
        readabilityMask: RectF? = null,
    ): List<FilmFaceStickerPlacement> {
        // A readability mask, when given, replaces the measured content and is used in the same
        // bitmap pixel space. No content means no placements.
        val content = readabilityMask ?: contentBounds(bitmap, contentBounds) ?: return emptyList()
        // Faces with zero or negative size are dropped, but faceIndex keeps the position in
        // faceRects so per-face overrides still match.
        return faceRects.mapIndexedNotNull { index, faceRect ->
            if (faceRect.width() <= 0f || faceRect.height() <= 0f) {
                return@mapIndexedNotNull null
            }

            val faceSettings = (overrides[index] ?: settings).sanitized()
            val desiredWidth = faceRect.width() * faceSettings.sizePercent / 100f
            val desiredHeight = faceRect.height() * faceSettings.sizePercent / 100f
            // This fits the content inside the desired box and keeps its aspect. A 200x100 face at
            // 25% wants 50x25, so 100x100 content gets scale 0.25 and becomes 25x25.
            val scale = min(desiredWidth / content.width(), desiredHeight / content.height())
            val width = content.width() * scale
            val height = content.height() * scale
            val paddingX = faceRect.width() * 0.06f
            val paddingY = faceRect.height() * 0.06f
            // Anchor index 0..8 selects a cell of a 3x3 grid inside the padded face rect.
            val anchorX = faceRect.left + paddingX + (faceRect.width() - paddingX * 2f - width) * (faceSettings.anchor % 3) / 2f
            // Continuing that example with anchor 4, padding is 12 and 6. So x = left + 12 + (200
            // - 24 - 25) / 2 = left + 87.5 and y = top + 37.5. Offsets are percentages of the face
            // size.
            val anchorY = faceRect.top + paddingY + (faceRect.height() - paddingY * 2f - height) * (faceSettings.anchor / 3) / 2f
            val contentLeft = anchorX + faceRect.width() * faceSettings.offsetX / 100f
            val contentTop = anchorY + faceRect.height() * faceSettings.offsetY / 100f
            FilmFaceStickerPlacement(
                faceIndex = index,
                faceRect = RectF(faceRect),
                contentRect = RectF(contentLeft, contentTop, contentLeft + width, contentTop + height),
                imageRect = RectF(
                    contentLeft - content.left * scale,
                    contentTop - content.top * scale,
                    contentLeft - content.left * scale + bitmap.width * scale,
                    contentTop - content.top * scale + bitmap.height * scale,
                ),
                settings = faceSettings,
            )
        }
    }
}
