package cn.quarovex.ly.ui.manualcomposition

internal class SelectLayer(private val receiver: ManualCompositionViewModel) :
    Function1<@ParameterName(name = "layerName") String?, Unit> {
    /**
     * Accepts null and passes it to selectLayer unchanged.
     */
    override fun invoke(p1: String?) {
        receiver.selectLayer(p1)
    }
}
