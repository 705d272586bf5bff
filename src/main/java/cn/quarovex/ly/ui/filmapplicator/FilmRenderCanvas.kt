/*
 * Holds render canvas width and height with an optional notice message.
 */
package cn.quarovex.ly.ui.filmapplicator

internal data class FilmRenderCanvas(
    val width: Int,
    val height: Int,
    val noticeMsg: String? = null
)
