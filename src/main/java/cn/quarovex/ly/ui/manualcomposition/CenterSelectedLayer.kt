/*
 * Wraps the view model's centerSelectedLayer call as a no-argument Function0 callback.
 */
package cn.quarovex.ly.ui.manualcomposition

internal class CenterSelectedLayer(private val receiver: ManualCompositionViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.centerSelectedLayer()
    }
}
