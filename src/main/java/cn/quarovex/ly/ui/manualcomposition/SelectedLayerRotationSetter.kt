/*
 * Adapts ManualCompositionViewModel.setSelectedLayerRotation to an (Int) -> Unit callback, passing
 * the value on unchanged.
 */
package cn.quarovex.ly.ui.manualcomposition

internal class SelectedLayerRotationSetter(
    private val receiver: ManualCompositionViewModel
) : (Int) -> Unit {
    override fun invoke(rotation: Int) {
        receiver.setSelectedLayerRotation(rotation)
    }
}
