/*
 * Wraps the view model's prefix setter as a (String) -> Unit callback that passes each prefix
 * through as is.
 */
package cn.quarovex.ly.ui.filmapplicator

private class ExportPrefixSetterAlt(
    private val viewModel: FilmApplicatorViewModel
) : (String) -> Unit {
    override fun invoke(prefix: String) {
        viewModel.setExportPrefix(prefix)
    }
}
