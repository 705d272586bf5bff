/*
 * Adapts ManualCompositionViewModel.setSelectedLayerScale to an (Int) -> Unit callback, passing
 * the value on unchanged.
 */
package cn.quarovex.ly.ui.manualcomposition

internal class SelectedLayerScaleSetter(
    private val receiver: ManualCompositionViewModel
) : (Int) -> Unit {
    override fun invoke(scale: Int) {
        receiver.setSelectedLayerScale(scale)
    }
}
