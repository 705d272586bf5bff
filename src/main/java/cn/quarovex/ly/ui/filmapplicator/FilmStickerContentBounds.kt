/*
 * Stores sticker content edge bounds, which default to the full 0 to 100 span.
 */
package cn.quarovex.ly.ui.filmapplicator

data class FilmStickerContentBounds(
    val left: Int = 0,
    val top: Int = 0,
    val right: Int = 100,
    val bottom: Int = 100
) {
    /**
     * Clamps so right exceeds left and bottom exceeds top: left 100, right 50 becomes 99 and 100.
     */
    fun sanitized(): FilmStickerContentBounds {
        val l = left.coerceIn(0, 99)
        val t = top.coerceIn(0, 99)
        return FilmStickerContentBounds(
            left = l,
            top = t,
            right = right.coerceIn(l + 1, 100),
            bottom = bottom.coerceIn(t + 1, 100)
        )
    }
}
