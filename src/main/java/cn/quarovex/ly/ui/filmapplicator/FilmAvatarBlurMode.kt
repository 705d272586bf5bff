/*
 * Lists the avatar blur styles with display labels; fromName matches an exact constant name and
 * falls back to NONE for null or unknown text.
 */
package cn.quarovex.ly.ui.filmapplicator

enum class FilmAvatarBlurMode(val label: String) {
    NONE("不模糊"),
    GAUSSIAN("高斯模糊"),
    FROSTED_GLASS("毛玻璃"),
    MOSAIC("马赛克");

    companion object {
        fun fromName(raw: String?): FilmAvatarBlurMode =
            entries.firstOrNull { it.name == raw } ?: NONE
    }
}
