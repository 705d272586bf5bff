/*
 * Wraps the view model's moveSelectedLayerToBottom call as a no-argument Function0 callback.
 */
package cn.quarovex.ly.ui.manualcomposition

internal class MoveSelectedLayerToBottom(private val receiver: ManualCompositionViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.moveSelectedLayerToBottom()
    }
}
