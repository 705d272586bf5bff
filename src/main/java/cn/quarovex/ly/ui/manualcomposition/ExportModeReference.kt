/*
 * Adapts the view model's setExportMode into a plain (ExportMode) -> Unit callback, passing each
 * mode through unchanged.
 */
package cn.quarovex.ly.ui.manualcomposition

import cn.quarovex.ly.ui.components.ExportMode

internal class ExportModeReference(
    private val viewModel: ManualCompositionViewModel,
) : (ExportMode) -> Unit {
    override fun invoke(mode: ExportMode) {
        viewModel.setExportMode(mode)
    }
}
