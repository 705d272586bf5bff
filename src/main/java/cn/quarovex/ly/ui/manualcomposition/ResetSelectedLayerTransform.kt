/*
 * Wraps the view model's resetSelectedLayerTransform call as a no-argument Function0 callback.
 */
package cn.quarovex.ly.ui.manualcomposition

internal class ResetSelectedLayerTransform(private val receiver: ManualCompositionViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.resetSelectedLayerTransform()
    }
}
