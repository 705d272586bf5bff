/*
 * Lets an ExportMode choice be passed as a plain callback, which forwards it to setExportMode.
 */
package cn.quarovex.ly.ui.previewmachine

import cn.quarovex.ly.ui.components.ExportMode

internal class ExportModeSetter(
    private val viewModel: PreviewMachineViewModel,
) : (ExportMode) -> Unit {
    override fun invoke(mode: ExportMode) {
        viewModel.setExportMode(mode)
    }
}
