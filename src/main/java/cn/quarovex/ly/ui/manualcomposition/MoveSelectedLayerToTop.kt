/*
 * Wraps the view model's moveSelectedLayerToTop call as a no-argument Function0 callback.
 */
package cn.quarovex.ly.ui.manualcomposition

internal class MoveSelectedLayerToTop(private val receiver: ManualCompositionViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.moveSelectedLayerToTop()
    }
}
