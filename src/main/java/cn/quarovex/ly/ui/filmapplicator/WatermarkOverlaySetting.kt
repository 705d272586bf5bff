/*
 * Watermark blend value that defaults to the "overlay" blend mode and an opacity of 100.
 */
package cn.quarovex.ly.ui.filmapplicator

data class WatermarkOverlaySetting(
    val blendMode: String = "overlay",
    val opacity: Int = 100,
)
