/*
 * Per-face sticker options, stored as integers; layout uses them only after sanitized().
 */
package cn.quarovex.ly.ui.filmapplicator

data class FilmFaceStickerSettings(
    val anchor: Int = 4,
    val sizePercent: Int = 25,
    val offsetX: Int = 0,
    val offsetY: Int = 0,
    val rotation: Int = 0,
    val opacity: Int = 100,
    val blendMode: String = "overlay",
) {
    /**
     * Clamps each field to its range. Any blend mode not listed in BLEND_MODE_OPTIONS falls back
     * to overlay. The defaults already lie in range, with anchor 4 being the centre cell.
     */
    fun sanitized(): FilmFaceStickerSettings =
        copy(
            anchor = anchor.coerceIn(0, 8),
            sizePercent = sizePercent.coerceIn(5, 100),
            offsetX = offsetX.coerceIn(-100, 100),
            offsetY = offsetY.coerceIn(-100, 100),
            rotation = rotation.coerceIn(-180, 180),
            opacity = opacity.coerceIn(0, 100),
            blendMode = blendMode.takeIf { mode -> BLEND_MODE_OPTIONS.any { it.value == mode } } ?: "overlay",
        )
}
