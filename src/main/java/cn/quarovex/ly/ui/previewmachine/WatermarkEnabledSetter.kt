/*
 * Callback that forwards each Boolean to the view model's setWatermarkEnabled.
 */
package cn.quarovex.ly.ui.previewmachine

internal class WatermarkEnabledSetter(
    private val viewModel: PreviewMachineViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setWatermarkEnabled(enabled)
    }
}
