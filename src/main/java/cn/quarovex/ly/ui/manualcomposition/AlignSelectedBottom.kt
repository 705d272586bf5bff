/*
 * Wraps the view model's alignSelectedBottom call as a no-argument Function0 callback.
 */
package cn.quarovex.ly.ui.manualcomposition

internal class AlignSelectedBottom(private val receiver: ManualCompositionViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.alignSelectedBottom()
    }
}
