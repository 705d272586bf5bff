package drawing

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import model.AnnotationBundle
import java.io.File

/** Draws the text annotations onto a generated page. */
object AnnotationRenderer {

    /**
     * [photoRegions] pairs each photo's region with its slot index; annotations with slot -1 are
     * drawn relative to the whole [width]×[height] page.
     */
    fun draw(
        canvas: Canvas,
        width: Int,
        height: Int,
        annotations: AnnotationBundle,
        sheetIndex: Int,
        photoRegions: List<Pair<RectF, Int>>,
    ) {
        for (item in annotations.items) {
            if (item.text.isBlank()) continue
            val box = if (item.slot < 0) {
                RectF(0f, 0f, width.toFloat(), height.toFloat())
            } else {
                photoRegions.firstOrNull { it.second == item.slot }?.first ?: continue
            }
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = item.style.color
                textAlign = Paint.Align.CENTER
                textSize = (minOf(box.width(), box.height()) * item.style.textSize).coerceAtLeast(1f)
                typeface = item.style.fontPath?.let { path ->
                    runCatching { Typeface.createFromFile(File(path)) }.getOrNull()
                } ?: Typeface.DEFAULT
            }
            val baseline = box.top + box.height() * item.y - (paint.ascent() + paint.descent()) / 2f
            canvas.drawText(item.text, box.left + box.width() * item.x, baseline, paint)
        }
    }
}
