/*
 * Wraps the view model's fitSelectedLayerHeight call as a no-argument Function0 callback.
 */
package cn.quarovex.ly.ui.manualcomposition

internal class FitSelectedLayerHeight(private val receiver: ManualCompositionViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.fitSelectedLayerHeight()
    }
}
