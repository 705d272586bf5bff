package cn.quarovex.ly.ui.filmapplicator

import cn.quarovex.ly.ui.components.ExportMode

/**
 * Function object that forwards the chosen export mode to the view model.
 */
private class ExportModeSetter(
    private val viewModel: FilmApplicatorViewModel
) : (ExportMode) -> Unit {
    override fun invoke(p1: ExportMode) {
        viewModel.setExportMode(p1)
    }
}
