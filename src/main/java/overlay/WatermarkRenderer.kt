package overlay

import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import cn.quarovex.ly.ui.previewmachine.PreviewWatermarkBlendMode
import cn.quarovex.ly.ui.previewmachine.PreviewWatermarkScope
import cn.quarovex.ly.ui.previewmachine.TransparentRegion
import cn.quarovex.ly.ui.previewmachine.drawTiledWatermark

/** The watermark settings one page is drawn with. */
data class WatermarkParams(
    val bitmap: Bitmap?,
    val enabled: Boolean,
    val scope: PreviewWatermarkScope,
    val blendMode: PreviewWatermarkBlendMode,
    val opacity: Float,
    val scalePercent: Int,
)

/** Draws a tiled watermark over the whole page or over its transparent regions. */
object WatermarkRenderer {

    /**
     * [fullLayer] is a page-sized layer with the tiles already drawn; when given it is composited
     * as it is, otherwise the tiles are drawn here, over the page (FULL) or each region.
     */
    fun draw(
        canvas: Canvas,
        params: WatermarkParams,
        regions: List<TransparentRegion>,
        fullLayer: Bitmap?,
        width: Int,
        height: Int,
    ) {
        val watermark = params.bitmap ?: return
        if (!params.enabled || params.opacity <= 0f || watermark.isRecycled) return
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            alpha = (params.opacity.coerceIn(0f, 1f) * 255).toInt()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                blendMode = blendModeOf(params.blendMode)
            }
        }
        val page = RectF(0f, 0f, width.toFloat(), height.toFloat())
        if (fullLayer != null && !fullLayer.isRecycled) {
            canvas.drawBitmap(fullLayer, null, page, paint)
            return
        }
        val areas = if (params.scope == PreviewWatermarkScope.FULL) listOf(page) else regions.map { RectF(it.bounds) }
        areas.forEach { drawTiledWatermark(canvas, watermark, it, paint, params.scalePercent) }
    }

    private fun blendModeOf(mode: PreviewWatermarkBlendMode): BlendMode =
        if (mode == PreviewWatermarkBlendMode.NORMAL) BlendMode.SRC_OVER
        else if (mode == PreviewWatermarkBlendMode.LIGHTER) BlendMode.PLUS
        else BlendMode.valueOf(mode.name)
}
