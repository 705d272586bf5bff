package cn.quarovex.ly.ui.filmapplicator

import android.graphics.Bitmap

/**
 * The ids match the HTML canvas composite operation names, and source-over is normal drawing.
 * The second field is the label shown to the user.
 */
val BLEND_MODE_OPTIONS: List<BlendModeOption> = listOf(BlendModeOption("source-over", "标准"), BlendModeOption("overlay", "覆盖"), BlendModeOption("darken", "变暗"), BlendModeOption("multiply", "正片叠底"), BlendModeOption("color-burn", "颜色加深"), BlendModeOption("lighten", "变亮"), BlendModeOption("screen", "滤色"), BlendModeOption("color-dodge", "颜色减淡"), BlendModeOption("lighter", "线性减淡(添加)"), BlendModeOption("soft-light", "柔光"), BlendModeOption("hard-light", "强光"), BlendModeOption("difference", "差值"), BlendModeOption("exclusion", "排除"), BlendModeOption("hue", "色相"), BlendModeOption("saturation", "饱和度"), BlendModeOption("color", "颜色"), BlendModeOption("luminosity", "明度"))

/**
 * A null bitmap is not accepted; a bitmap that is already recycled is left alone.
 */
fun safeRecycle(bitmap: Bitmap) {
    if (bitmap.isRecycled) {
        return
    }
    bitmap.recycle()
}

fun traceSummary(bitmap: Bitmap?): String {
    if (bitmap == null) {
        return "null"
    }
    val identityHashCode = System.identityHashCode(bitmap)
    return if (bitmap.isRecycled) "id=$identityHashCode recycled=true" else "id=" + identityHashCode + " recycled=false size=" + bitmap.width + "x" + bitmap.height
}
