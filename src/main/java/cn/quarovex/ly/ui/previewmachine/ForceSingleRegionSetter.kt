/*
 * Callback that forwards each Boolean to the view model's setForceSingleRegion.
 */
package cn.quarovex.ly.ui.previewmachine

internal class ForceSingleRegionSetter(
    private val viewModel: PreviewMachineViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setForceSingleRegion(enabled)
    }
}
