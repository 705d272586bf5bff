/*
 * Wraps the view model's toggleSelectedLayerVisible call as a no-argument Function0 callback.
 */
package cn.quarovex.ly.ui.manualcomposition

internal class ToggleSelectedLayerVisible(private val receiver: ManualCompositionViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.toggleSelectedLayerVisible()
    }
}
