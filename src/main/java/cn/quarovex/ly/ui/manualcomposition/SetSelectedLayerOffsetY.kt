/*
 * Wraps the view model's setSelectedLayerOffsetY call as a one-argument Int callback, passing
 * offsetY to the view model unchanged.
 */
package cn.quarovex.ly.ui.manualcomposition

internal class SetSelectedLayerOffsetY(private val receiver: ManualCompositionViewModel) :
    Function1<@ParameterName(name = "offsetY") Int, Unit> {
    override fun invoke(offsetY: Int) {
        receiver.setSelectedLayerOffsetY(offsetY)
    }
}
