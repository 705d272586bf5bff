package cn.quarovex.ly.ui.manualcomposition

internal class ToggleLayerSelection(private val receiver: ManualCompositionViewModel) :
    Function1<@ParameterName(name = "layerName") String, Unit> {
    /**
     * Takes a non-null layerName, unlike SelectLayer, which also accepts null.
     */
    override fun invoke(p1: String) {
        receiver.toggleLayerSelection(p1)
    }
}
