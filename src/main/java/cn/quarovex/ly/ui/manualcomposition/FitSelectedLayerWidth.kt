/*
 * Wraps the view model's fitSelectedLayerWidth call as a no-argument Function0 callback.
 */
package cn.quarovex.ly.ui.manualcomposition

internal class FitSelectedLayerWidth(private val receiver: ManualCompositionViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.fitSelectedLayerWidth()
    }
}
