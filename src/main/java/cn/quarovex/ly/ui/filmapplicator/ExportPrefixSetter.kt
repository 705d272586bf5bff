package cn.quarovex.ly.ui.filmapplicator

/**
 * Function object that forwards the export prefix text to the view model.
 */
private class ExportPrefixSetter(
    private val viewModel: FilmApplicatorViewModel
) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.setExportPrefix(p1)
    }
}
