/*
 * Wraps the view model's alignSelectedLeft call as a no-argument Function0 callback.
 */
package cn.quarovex.ly.ui.manualcomposition

internal class AlignSelectedLeft(private val receiver: ManualCompositionViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.alignSelectedLeft()
    }
}
