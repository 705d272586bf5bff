/*
 * Wraps the view model's removeSelectedLayer call as a no-argument Function0 callback.
 */
package cn.quarovex.ly.ui.manualcomposition

internal class RemoveSelectedLayer(private val receiver: ManualCompositionViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.removeSelectedLayer()
    }
}
