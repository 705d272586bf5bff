/*
 * Wraps the view model's distributeSelectedHorizontally call as a no-argument Function0 callback.
 */
package cn.quarovex.ly.ui.manualcomposition

internal class DistributeSelectedHorizontally(private val receiver: ManualCompositionViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.distributeSelectedHorizontally()
    }
}
