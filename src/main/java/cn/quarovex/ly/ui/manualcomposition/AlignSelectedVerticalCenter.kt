/*
 * Wraps the view model's alignSelectedVerticalCenter call as a no-argument Function0 callback.
 */
package cn.quarovex.ly.ui.manualcomposition

internal class AlignSelectedVerticalCenter(private val receiver: ManualCompositionViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.alignSelectedVerticalCenter()
    }
}
