/*
 * Wraps the view model's duplicateSelectedLayer call as a no-argument Function0 callback.
 */
package cn.quarovex.ly.ui.manualcomposition

internal class DuplicateSelectedLayer(private val receiver: ManualCompositionViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.duplicateSelectedLayer()
    }
}
