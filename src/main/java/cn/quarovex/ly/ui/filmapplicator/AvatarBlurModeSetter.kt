package cn.quarovex.ly.ui.filmapplicator

/**
 * A function object that forwards each chosen blur mode unchanged to setAvatarBlurMode.
 */
private class AvatarBlurModeSetter(private val viewModel: FilmApplicatorViewModel) : (FilmAvatarBlurMode) -> Unit {
    override fun invoke(blurMode: FilmAvatarBlurMode) {
        viewModel.setAvatarBlurMode(blurMode)
    }
}
