/*
 * Builds a film-style picture by compositing layers onto a new transparent ARGB bitmap in a fixed
 * order: the avatar base, the tiled watermarks, a face-mask restore of the original avatar, then a
 * strip over a blurred band of the avatar, a full-canvas frame, and finally the face stickers.
 * Every layer except the frame is positioned from the avatar rect that drawAvatar returns, so that
 * rect has to be computed first. Blend-mode names are mapped to platform modes by applyBlendMode,
 * which only takes effect from Android Q. Geometry and decode-size helpers are exposed for other
 * callers, and each input bitmap is written to a debug trace before it is drawn.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.os.Build
import cn.quarovex.ly.util.AppLogger
import cn.quarovex.ly.util.blur
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal object FilmApplicatorRenderer {

    /**
     * Single-watermark path. The watermark uses the global wmBlendMode and wmOpacity. Face restore
     * runs after the watermark so that masked face areas show the un-watermarked avatar. The
     * stickers are drawn last so that they sit above the frame. The caller owns the returned
     * bitmap.
     */
    fun composeLayers(
        width: Int,
        height: Int,
        avatar: Bitmap,
        avatarBase: Bitmap,
        watermark: Bitmap?,
        frame: Bitmap?,
        faceMask: Bitmap?,
        strip: Bitmap?,
        params: FilmApplicatorState,
        faceStickerOverrideKey: String? = null,
    ): Bitmap {
        traceRenderBitmap("compose avatar", avatar)
        traceRenderBitmap("compose wm", watermark)
        traceRenderBitmap("compose faceMask", faceMask)
        traceRenderBitmap("compose strip", strip)
        traceRenderBitmap("compose frame", frame)

        // The output starts fully transparent. Where a smaller avatarScale or an offset leaves
        // part of the canvas uncovered, that part stays transparent unless the frame paints it.
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(out).apply {
            val avatarRect = drawAvatar(
                canvas = this,
                width = width,
                height = height,
                avatarBase = avatarBase,
                params = params,
            )

            watermark?.let {
                drawWatermark(
                    canvas = this,
                    avatarRect = avatarRect,
                    watermark = it,
                    blendModeName = params.wmBlendMode,
                    opacity = params.wmOpacity,
                    params = params,
                )
            }

            restoreFaceIfNeeded(
                canvas = this,
                avatar = avatar,
                faceMask = faceMask,
                avatarRect = avatarRect,
                params = params,
            )

            drawStripLayer(
                canvas = this,
                avatar = avatar,
                avatarRect = avatarRect,
                strip = strip,
                params = params,
            )
            drawFrame(this, width, height, frame)
            drawFaceStickerLayer(
                canvas = this,
                faceMask = faceMask,
                avatarRect = avatarRect,
                params = params,
                faceStickerOverrideKey = faceStickerOverrideKey,
            )
        }
        return out
    }

    private fun drawFaceStickerLayer(
        canvas: Canvas,
        faceMask: Bitmap?,
        avatarRect: RectF,
        params: FilmApplicatorState,
        faceStickerOverrideKey: String?,
    ) {
        // Stickers depend on the same face mask as the restore step, so without faceProtect or a
        // mask nothing is drawn.
        if (!params.faceProtect || faceMask == null) return
        val sticker = params.faceStickerImage?.thumbnail ?: return
        // Converts the face regions from mask pixel coordinates into canvas coordinates inside the
        // avatar rect.
        val faces = mapProtectedRegions(faceMask, avatarRect)
        val settings = params.faceStickerSettings
        // When there is no entry for the override key, the map is empty and every face uses the
        // shared settings.
        val overrides = params.faceStickerOverrides[faceStickerOverrideKey] ?: emptyMap()
        drawFaceStickers(
            canvas = canvas,
            image = sticker,
            faces = faces,
            settings = settings,
            overrides = overrides,
            contentBounds = params.faceStickerContentBounds,
        )
    }

    /** 多水印模式：按顺序逐层叠加水印，其余图层行为同 composeLayers。 */
    fun composeLayersMultiWm(
        width: Int,
        height: Int,
        avatar: Bitmap,
        avatarBase: Bitmap,
        wmImages: List<FilmImage>,
        wmBitmaps: List<Bitmap>,
        frame: Bitmap?,
        faceMask: Bitmap?,
        strip: Bitmap?,
        params: FilmApplicatorState,
        faceStickerOverrideKey: String? = null,
    ): Bitmap {
        traceRenderBitmap("composeMulti avatar", avatar)
        traceRenderBitmap("composeMulti faceMask", faceMask)
        traceRenderBitmap("composeMulti strip", strip)
        wmBitmaps.forEachIndexed { i, bmp -> traceRenderBitmap("composeMulti wm[$i]", bmp) }
        traceRenderBitmap("composeMulti frame", frame)

        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(out).apply {
            val avatarRect = drawAvatar(
                canvas = this,
                width = width,
                height = height,
                avatarBase = avatarBase,
                params = params,
            )

            // zip stops at the shorter list, so any extra images or bitmaps are ignored. List
            // order is the stacking order, with later watermarks drawn on top.
            wmImages.zip(wmBitmaps).forEach { (wmImage, wmBitmap) ->
                val overlay = overlaySettingFor(params, wmImage.id)
                drawWatermark(
                    canvas = this,
                    avatarRect = avatarRect,
                    watermark = wmBitmap,
                    blendModeName = overlay.blendMode,
                    opacity = overlay.opacity,
                    params = params,
                )
            }

            restoreFaceIfNeeded(
                canvas = this,
                avatar = avatar,
                faceMask = faceMask,
                avatarRect = avatarRect,
                params = params,
            )

            drawStripLayer(
                canvas = this,
                avatar = avatar,
                avatarRect = avatarRect,
                strip = strip,
                params = params,
            )
            drawFrame(this, width, height, frame)
            drawFaceStickerLayer(
                canvas = this,
                faceMask = faceMask,
                avatarRect = avatarRect,
                params = params,
                faceStickerOverrideKey = faceStickerOverrideKey,
            )
        }
        return out
    }

    private fun drawStripLayer(
        canvas: Canvas,
        avatar: Bitmap,
        avatarRect: RectF,
        strip: Bitmap?,
        params: FilmApplicatorState,
    ) {
        // A recycled strip would throw when drawn, so it is skipped along with a null one.
        if (strip == null || strip.isRecycled) return
        val clampedOpacity = params.stripOpacity.coerceIn(0, 100)
        if (clampedOpacity <= 0) return
        // Maps the percentage to a paint alpha. For example, 60 gives 0.6 × 255 = 153.
        val alpha = (clampedOpacity / 100f * 255f).roundToInt()
        traceRenderBitmap("drawStrip before", strip)
        val stripRect = calculateStripRect(avatarRect, strip, params)
        // The band is drawn before the strip, so the strip is blended over a blurred copy of the
        // avatar that has the strip's own shape.
        drawStripSelectionBand(
            canvas = canvas,
            avatar = avatar,
            avatarRect = avatarRect,
            strip = strip,
            stripRect = stripRect,
            blurRadius = params.stripBlurRadius,
        )
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            this.alpha = alpha
            applyBlendMode(this, params.stripBlendMode)
        }
        canvas.drawBitmap(strip, null, stripRect, paint)
    }

    /**
     * Renders the original avatar into an offscreen buffer covering the visible part of the strip
     * rect. It then optionally blurs the buffer, keeps only the pixels under the strip's alpha,
     * and draws the result back into the same place. The band is drawn at full opacity with the
     * default blend, whatever stripOpacity is.
     */
    private fun drawStripSelectionBand(
        canvas: Canvas,
        avatar: Bitmap,
        avatarRect: RectF,
        strip: Bitmap,
        stripRect: RectF,
        blurRadius: Int,
    ) {
        if (stripRect.isEmpty) return

        val canvasBounds = RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat())
        val bandBounds = RectF(stripRect).apply {
            // intersect returns false when the strip lies entirely off the canvas. In that case
            // there is nothing to draw.
            if (!intersect(canvasBounds) || isEmpty) return
        }

        // 缓冲区最长边不超过 1024 像素
        val effectiveScale = minOf(
            1f,
            1024f /
                maxOf(bandBounds.width(), bandBounds.height()),
        )
        // The buffer must be at least 1×1 pixel, because createBitmap rejects a zero size.
        val bufferWidth = maxOf(1, (bandBounds.width() * effectiveScale).roundToInt())
        val bufferHeight = maxOf(1, (bandBounds.height() * effectiveScale).roundToInt())
        val buffer = Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888)
        var output = buffer

        try {
            Canvas(buffer).apply {
                // Scaling and then translating maps a canvas point p to (p − band top-left) ×
                // scale, so the band's corner lands on buffer pixel (0, 0).
                scale(effectiveScale, effectiveScale)
                translate(-bandBounds.left, -bandBounds.top)
                // Draws the original avatar at the same avatarRect that was used on the main
                // canvas, so the band lines up with the picture beneath it.
                drawBitmap(avatar, null, avatarRect, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            }

            val radius = resolveStripBlurRadius(blurRadius, canvas, effectiveScale)
            if (radius > 0) {
                // blur may hand back a bitmap other than buffer. output tracks it so that both can
                // be released in the finally block.
                output = blur(buffer, radius)
            }

            Canvas(output).apply {
                scale(effectiveScale, effectiveScale)
                translate(-bandBounds.left, -bandBounds.top)
                drawBitmap(
                    strip,
                    null,
                    stripRect,
                    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                        // DST_IN keeps the blurred pixels only where the strip is opaque, scaled
                        // by the strip's alpha, which gives the band the strip's silhouette.
                        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
                    },
                )
            }
            // Draws the buffer back over bandBounds, which upscales it again when effectiveScale
            // is below 1.
            canvas.drawBitmap(output, null, bandBounds, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        } finally {
            // The isRecycled check prevents recycling buffer a second time if it has already been
            // recycled.
            if (output !== buffer) output.recycle()
            if (!buffer.isRecycled) buffer.recycle()
        }
    }

    /**
     * Treats blurRadius as thousandths of the canvas's short side, expressed in buffer pixels. For
     * example, 10 on a 1080-pixel short side at scale 0.5 gives 10/1000 × 1080 × 0.5 = 5.4, which
     * rounds to 5. The clamp to 1–200 means any positive setting blurs by at least 1 pixel.
     */
    private fun resolveStripBlurRadius(
        blurRadius: Int,
        canvas: Canvas,
        effectiveScale: Float,
    ): Int {
        if (blurRadius <= 0) return 0
        val shortSide = minOf(canvas.width, canvas.height).coerceAtLeast(1)
        val radius = (blurRadius / 1000f * shortSide * effectiveScale).roundToInt()
        return radius.coerceIn(1, 200)
    }

    /**
     * Sizes each tile so that the watermark's short side equals the avatar rect's short side times
     * wmScale/100. For example, a 500×250 watermark on a 1080×1350 rect gives fitScale 1080/250 =
     * 4.32, and at scale 50 the tile is 1080×540. The tiling grid is anchored on a tile centred in
     * the rect and shifted by the offsets.
     */
    private fun drawWatermark(
        canvas: Canvas,
        avatarRect: RectF,
        watermark: Bitmap,
        blendModeName: String,
        opacity: Int,
        params: FilmApplicatorState,
    ) {
        traceRenderBitmap("drawWatermark before", watermark)
        val userScaleFactor = params.wmScale / 100f
        val shortSide = minOf(watermark.width, watermark.height).coerceAtLeast(1)
        val fitScale = min(avatarRect.width(), avatarRect.height()).coerceAtLeast(1f) / shortSide
        val scaledW = watermark.width * fitScale * userScaleFactor
        val scaledH = watermark.height * fitScale * userScaleFactor
        // The 1-pixel minimum keeps the tiling loops below advancing, so they always terminate.
        val tileWidth = scaledW.coerceAtLeast(1f)
        val tileHeight = scaledH.coerceAtLeast(1f)

        val tileOriginX = avatarRect.left + (avatarRect.width() - tileWidth) / 2f + params.wmOffsetX
        val tileOriginY = avatarRect.top + (avatarRect.height() - tileHeight) / 2f + params.wmOffsetY
        var startX = tileOriginX
        var startY = tileOriginY
        // Steps the anchor back by whole tiles until it sits at or before the rect's left and top
        // edges, so the grid covers the whole rect. For example, an origin of 300 with a 1080 tile
        // starts at −780.
        while (startX > avatarRect.left) startX -= tileWidth
        while (startY > avatarRect.top) startY -= tileHeight

        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            // Integer truncation is applied here, so opacity 50 gives 127 and 100 gives 255.
            alpha = (opacity / 100f * 255).toInt()
            applyBlendMode(this, blendModeName)
        }

        // The clip keeps the tiles inside the avatar. Restoring to the saved count stops the clip
        // from affecting later layers.
        val save = canvas.save()
        canvas.clipRect(avatarRect)
        var y = startY
        while (y < avatarRect.bottom) {
            var x = startX
            while (x < avatarRect.right) {
                val dst = RectF(x, y, x + tileWidth, y + tileHeight)
                canvas.drawBitmap(watermark, null, dst, paint)
                x += tileWidth
            }
            y += tileHeight
        }
        canvas.restoreToCount(save)
    }

    private fun drawFrame(
        canvas: Canvas,
        width: Int,
        height: Int,
        frame: Bitmap?,
    ) {
        if (frame == null) return
        traceRenderBitmap("drawFrame before", frame)
        // The frame is stretched to the full canvas, ignoring its aspect ratio. A null paint means
        // plain source-over drawing.
        canvas.drawBitmap(frame, null, RectF(0f, 0f, width.toFloat(), height.toFloat()), null)
    }

    /**
     * Fits the avatar to cover the canvas: the larger ratio means that at scale 100 it fills both
     * axes and overflows one. For example, a 1000×1000 avatar on a 1080×1350 canvas scales by 1.35
     * to 1350×1350, with x = (1080 − 1350)/2 = −135. The offsets are in canvas pixels.
     */
    internal fun calculateAvatarRect(
        width: Int,
        height: Int,
        avatar: Bitmap,
        params: FilmApplicatorState,
    ): RectF {
        val userScaleFactor = params.avatarScale / 100f
        val avatarScale = max(width.toFloat() / avatar.width, height.toFloat() / avatar.height)
        val avatarWidth = avatar.width * avatarScale * userScaleFactor
        val avatarHeight = avatar.height * avatarScale * userScaleFactor
        val avatarX = (width - avatarWidth) / 2f + params.avatarOffsetX
        val avatarY = (height - avatarHeight) / 2f + params.avatarOffsetY
        return RectF(avatarX, avatarY, avatarX + avatarWidth, avatarY + avatarHeight)
    }

    /**
     * Uses the same short-side fit as a watermark tile but places a single copy, centred in the
     * avatar rect plus the strip offsets, with each side at least 1 pixel.
     */
    internal fun calculateStripRect(
        avatarRect: RectF,
        strip: Bitmap,
        params: FilmApplicatorState,
    ): RectF {
        val userScaleFactor = params.stripScale / 100f
        val shortSide = minOf(strip.width, strip.height).coerceAtLeast(1)
        val fitScale = min(avatarRect.width(), avatarRect.height()).coerceAtLeast(1f) / shortSide
        val stripWidth = (strip.width * fitScale * userScaleFactor).coerceAtLeast(1f)
        val stripHeight = (strip.height * fitScale * userScaleFactor).coerceAtLeast(1f)
        val stripX = avatarRect.left + (avatarRect.width() - stripWidth) / 2f + params.stripOffsetX
        val stripY = avatarRect.top + (avatarRect.height() - stripHeight) / 2f + params.stripOffsetY
        return RectF(stripX, stripY, stripX + stripWidth, stripY + stripHeight)
    }

    /**
     * Draws the base first, onto the empty canvas, and returns its rect as the reference frame for
     * all the avatar-relative layers that follow.
     */
    private fun drawAvatar(
        canvas: Canvas,
        width: Int,
        height: Int,
        avatarBase: Bitmap,
        params: FilmApplicatorState,
    ): RectF {
        traceRenderBitmap("drawAvatar before", avatarBase)
        val avatarPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            applyBlendMode(this, params.avatarBlendMode)
        }
        val destRect = calculateAvatarRect(width, height, avatarBase, params)
        canvas.drawBitmap(avatarBase, null, destRect, avatarPaint)
        return destRect
    }

    internal fun drawFaceStickerPlacements(
        canvas: Canvas,
        image: Bitmap,
        placements: List<FilmFaceStickerPlacement>,
    ) {
        placements.forEach { placement ->
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                // Integer arithmetic, so an opacity of 50 gives 127. The clamp keeps out-of-range
                // settings inside the valid alpha range.
                alpha = (placement.settings.opacity * 255 / 100).coerceIn(0, 255)
                applyBlendMode(this, placement.settings.blendMode)
                // Below Q, applyBlendMode leaves the paint unchanged. This xfermode covers part of
                // the names, and any other name falls back to normal drawing.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    xfermode = when (placement.settings.blendMode) {
                        "multiply" -> PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
                        "screen" -> PorterDuffXfermode(PorterDuff.Mode.SCREEN)
                        "overlay" -> PorterDuffXfermode(PorterDuff.Mode.OVERLAY)
                        "darken" -> PorterDuffXfermode(PorterDuff.Mode.DARKEN)
                        "lighten" -> PorterDuffXfermode(PorterDuff.Mode.LIGHTEN)
                        "lighter" -> PorterDuffXfermode(PorterDuff.Mode.ADD)
                        else -> null
                    }
                }
            }
            // Each placement gets its own save and restore, so that one sticker's rotation does
            // not add to the next one's.
            val save = canvas.save()
            // Rotates about the centre of the content rect while the image is drawn into
            // imageRect, so the two rects can differ.
            canvas.rotate(
                placement.settings.rotation.toFloat(),
                placement.contentRect.centerX(),
                placement.contentRect.centerY(),
            )
            canvas.drawBitmap(image, null, placement.imageRect, paint)
            canvas.restoreToCount(save)
        }
    }

    /**
     * Works out placements from the faces, the shared settings and the per-face overrides keyed by
     * index through FilmFaceStickerLayout, then draws them.
     */
    internal fun drawFaceStickers(
        canvas: Canvas,
        image: Bitmap,
        faces: List<RectF>,
        settings: FilmFaceStickerSettings,
        overrides: Map<Int, FilmFaceStickerSettings> = emptyMap(),
        contentBounds: FilmStickerContentBounds? = null,
    ) {
        drawFaceStickerPlacements(
            canvas = canvas,
            image = image,
            placements = FilmFaceStickerLayout.placements(
                image,
                faces,
                settings,
                overrides,
                contentBounds,
            ),
        )
    }

    /**
     * An image with no entry of its own falls back to the global watermark blend mode and opacity.
     */
    private fun overlaySettingFor(params: FilmApplicatorState, imageId: String): WatermarkOverlaySetting {
        return params.wmOverlaySettings[imageId]
            ?: WatermarkOverlaySetting(
                blendMode = params.wmBlendMode,
                opacity = params.wmOpacity,
            )
    }

    /**
     * Draws the original avatar into a layer bounded by avatarRect and keeps it only where the
     * mask is opaque. Restoring the layer pastes those face areas over the watermarks. The mask is
     * stretched to the same rect as the avatar, so the two stay aligned.
     */
    private fun restoreFaceIfNeeded(
        canvas: Canvas,
        avatar: Bitmap,
        faceMask: Bitmap?,
        avatarRect: RectF,
        params: FilmApplicatorState,
    ) {
        if (!params.faceProtect || faceMask == null) return

        traceRenderBitmap("restoreFace avatar before", avatar)
        traceRenderBitmap("restoreFace mask before", faceMask)
        val layer = canvas.saveLayer(avatarRect, null)
        canvas.drawBitmap(avatar, null, avatarRect, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        canvas.drawBitmap(
            faceMask,
            null,
            avatarRect,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) },
        )
        canvas.restoreToCount(layer)
    }

    /** 与水印同口径；`width/height/params` 不参与计算。 */
    fun calculateAvatarDecodeMaxDim(
        image: FilmImage,
        params: FilmApplicatorState,
        width: Int,
        height: Int,
        maxDim: Int,
    ): Int {
        return calculateOriginalRenderDecodeMaxDim(image, maxDim)
    }

    /** 与插画同口径；`width/height/params` 不参与计算。 */
    fun calculateWatermarkDecodeMaxDim(
        image: FilmImage,
        params: FilmApplicatorState,
        width: Int,
        height: Int,
        maxDim: Int,
    ): Int {
        return calculateOriginalRenderDecodeMaxDim(image, maxDim)
    }

    /** 取原图长边（至少 1）与 maxDim 中较大者。 */
    private fun calculateOriginalRenderDecodeMaxDim(source: FilmImage, maxDim: Int): Int {
        val longSide = maxOf(source.width, source.height).coerceAtLeast(1)
        // For example, a 4000×3000 image with maxDim 2048 gives 4000, and an 800×600 image gives
        // 2048.
        return longSide.coerceAtLeast(maxDim)
    }

    /**
     * Unknown names map to SRC_OVER, which is normal drawing. Below Q the paint is left untouched,
     * so on those devices the watermark, strip and avatar layers draw with the default mode.
     */
    private fun applyBlendMode(paint: Paint, blendModeName: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return

        paint.blendMode = when (blendModeName) {
            "multiply" -> BlendMode.MULTIPLY
            "screen" -> BlendMode.SCREEN
            "overlay" -> BlendMode.OVERLAY
            "darken" -> BlendMode.DARKEN
            "lighten" -> BlendMode.LIGHTEN
            "color-dodge" -> BlendMode.COLOR_DODGE
            "color-burn" -> BlendMode.COLOR_BURN
            "hard-light" -> BlendMode.HARD_LIGHT
            "soft-light" -> BlendMode.SOFT_LIGHT
            "lighter" -> BlendMode.PLUS
            "difference" -> BlendMode.DIFFERENCE
            "exclusion" -> BlendMode.EXCLUSION
            "hue" -> BlendMode.HUE
            "saturation" -> BlendMode.SATURATION
            "color" -> BlendMode.COLOR
            "luminosity" -> BlendMode.LUMINOSITY
            else -> BlendMode.SRC_OVER
        }
    }

    /**
     * Scales each region from the mask's pixel space proportionally into avatarRect. This works
     * because the mask is drawn stretched over that same rect.
     */
    internal fun mapProtectedRegions(mask: Bitmap, avatarRect: RectF): List<RectF> {
        return FilmFaceMaskComposer.protectedRegionBounds(mask)
            .map { region ->
                RectF(
                    avatarRect.left + avatarRect.width() * (region.left / mask.width),
                    avatarRect.top + avatarRect.height() * (region.top / mask.height),
                    avatarRect.left + avatarRect.width() * (region.right / mask.width),
                    avatarRect.top + avatarRect.height() * (region.bottom / mask.height),
                )
            }
    }
}

private const val BITMAP_TRACE_TAG = "FilmBitmapTrace"

/**
 * Logs the prefix together with the bitmap's summary at debug level. A null bitmap is passed on to
 * traceSummary as it is.
 */
internal fun traceRenderBitmap(prefix: String, bitmap: Bitmap?) {
    AppLogger.d(BITMAP_TRACE_TAG, "$prefix ${traceSummary(bitmap)}")
}
