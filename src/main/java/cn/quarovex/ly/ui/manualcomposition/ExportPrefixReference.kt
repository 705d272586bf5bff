/*
 * Wraps setExportPrefix as a (String) -> Unit callback, passing each prefix through unchanged.
 */
package cn.quarovex.ly.ui.manualcomposition

internal class ExportPrefixReference(
    private val viewModel: ManualCompositionViewModel,
) : (String) -> Unit {
    override fun invoke(prefix: String) {
        viewModel.setExportPrefix(prefix)
    }
}
