/*
 * Adapts the view model's export-mode setter into a plain function value that forwards each mode
 * unchanged.
 */
package cn.quarovex.ly.ui.filmapplicator

import cn.quarovex.ly.ui.components.ExportMode

private class ExportModeSetterAlt(
    private val viewModel: FilmApplicatorViewModel
) : (ExportMode) -> Unit {
    override fun invoke(mode: ExportMode) {
        viewModel.setExportMode(mode)
    }
}
