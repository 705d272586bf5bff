package cn.quarovex.ly.ui.filmapplicator

/**
 * Function object that forwards a preview index straight to the view model.
 */
private class PreviewIndexSetter(
    private val viewModel: FilmApplicatorViewModel
) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        viewModel.setPreviewIndex(p1)
    }
}
