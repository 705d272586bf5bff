/*
 * Callback object that hands each Boolean straight to the view model's
 * setAdvancedBackgroundEnabled.
 */
package cn.quarovex.ly.ui.previewmachine

internal class AdvancedBackgroundEnabledSetter(
    private val viewModel: PreviewMachineViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setAdvancedBackgroundEnabled(enabled)
    }
}
