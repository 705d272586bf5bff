/*
 * Wraps the view model's setSelectedLayerOffsetX call as a one-argument Int callback, passing
 * offsetX to the view model unchanged.
 */
package cn.quarovex.ly.ui.manualcomposition

internal class SetSelectedLayerOffsetX(private val receiver: ManualCompositionViewModel) :
    Function1<@ParameterName(name = "offsetX") Int, Unit> {
    override fun invoke(offsetX: Int) {
        receiver.setSelectedLayerOffsetX(offsetX)
    }
}
