/*
 * Callback object that passes each Boolean straight to the view model's setBackgroundBlurEnabled.
 */
package cn.quarovex.ly.ui.previewmachine

internal class BackgroundBlurEnabledSetter(
    private val viewModel: PreviewMachineViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setBackgroundBlurEnabled(enabled)
    }
}
