package cn.quarovex.ly.ui.filmapplicator

/**
 * Function object that closes the avatar face review through the view model.
 */
private class AvatarFaceReviewCloser(
    private val viewModel: FilmApplicatorViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.closeAvatarFaceReview()
    }
}
