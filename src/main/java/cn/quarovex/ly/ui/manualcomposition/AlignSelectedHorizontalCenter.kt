/*
 * Wraps the view model's alignSelectedHorizontalCenter call as a no-argument Function0 callback.
 */
package cn.quarovex.ly.ui.manualcomposition

internal class AlignSelectedHorizontalCenter(private val receiver: ManualCompositionViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.alignSelectedHorizontalCenter()
    }
}
