package cn.quarovex.ly.ui.manualcomposition

internal class ToggleLayerSelection(private val receiver: ManualCompositionViewModel) :
    Function1<@ParameterName(name = "layerId") String, Unit> {
    /**
     * Takes a non-null layerId, unlike SelectLayer, which also accepts null.
     */
    override fun invoke(layerId: String) {
        receiver.toggleLayerSelection(layerId)
    }
}
