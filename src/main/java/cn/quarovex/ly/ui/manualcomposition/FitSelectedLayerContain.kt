/*
 * Wraps the view model's fitSelectedLayerContain call as a no-argument Function0 callback.
 */
package cn.quarovex.ly.ui.manualcomposition

internal class FitSelectedLayerContain(private val receiver: ManualCompositionViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.fitSelectedLayerContain()
    }
}
