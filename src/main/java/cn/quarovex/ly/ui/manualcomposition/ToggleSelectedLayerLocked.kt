/*
 * Wraps the view model's toggleSelectedLayerLocked call as a no-argument Function0 callback.
 */
package cn.quarovex.ly.ui.manualcomposition

internal class ToggleSelectedLayerLocked(private val receiver: ManualCompositionViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.toggleSelectedLayerLocked()
    }
}
