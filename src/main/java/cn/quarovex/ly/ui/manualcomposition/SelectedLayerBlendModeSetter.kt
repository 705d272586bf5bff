/*
 * Adapts ManualCompositionViewModel.setSelectedLayerBlendMode to a (String) -> Unit callback,
 * passing the mode on unchanged.
 */
package cn.quarovex.ly.ui.manualcomposition

internal class SelectedLayerBlendModeSetter(
    private val receiver: ManualCompositionViewModel
) : (String) -> Unit {
    override fun invoke(blendMode: String) {
        receiver.setSelectedLayerBlendMode(blendMode)
    }
}
