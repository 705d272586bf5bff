/*
 * Callback that passes each prefix string unchanged to the view model's setExportPrefix.
 */
package cn.quarovex.ly.ui.previewmachine

internal class ExportPrefixSetter(
    private val viewModel: PreviewMachineViewModel,
) : (String) -> Unit {
    override fun invoke(prefix: String) {
        viewModel.setExportPrefix(prefix)
    }
}
