/*
 * Wraps the view model's distributeSelectedVertically call as a no-argument Function0 callback.
 */
package cn.quarovex.ly.ui.manualcomposition

internal class DistributeSelectedVertically(private val receiver: ManualCompositionViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.distributeSelectedVertically()
    }
}
