/*
 * Adapts ManualCompositionViewModel.setSelectedLayerOpacity to an (Int) -> Unit callback, passing
 * the value on unchanged.
 */
package cn.quarovex.ly.ui.manualcomposition

internal class SelectedLayerOpacitySetter(
    private val receiver: ManualCompositionViewModel
) : (Int) -> Unit {
    override fun invoke(opacity: Int) {
        receiver.setSelectedLayerOpacity(opacity)
    }
}
