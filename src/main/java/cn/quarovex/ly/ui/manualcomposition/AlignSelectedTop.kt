/*
 * Wraps the view model's alignSelectedTop call as a no-argument Function0 callback.
 */
package cn.quarovex.ly.ui.manualcomposition

internal class AlignSelectedTop(private val receiver: ManualCompositionViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.alignSelectedTop()
    }
}
