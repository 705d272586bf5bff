/*
 * Wraps the view model's selectLayer call as a one-argument callback, passing the nullable layerId
 * through unchanged, null included.
 */
package cn.quarovex.ly.ui.manualcomposition

internal class SelectLayer(private val receiver: ManualCompositionViewModel) :
    Function1<@ParameterName(name = "layerId") String?, Unit> {
    override fun invoke(layerId: String?) {
        receiver.selectLayer(layerId)
    }
}
