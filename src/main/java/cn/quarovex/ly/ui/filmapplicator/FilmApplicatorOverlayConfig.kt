/*
 * Carries one overlay's index, blend mode name and opacity as plain values.
 */
package cn.quarovex.ly.ui.filmapplicator

data class FilmApplicatorOverlayConfig(
    val index: Int,
    val blendMode: String,
    val opacity: Int
)
