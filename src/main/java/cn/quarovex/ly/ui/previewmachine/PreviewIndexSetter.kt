/*
 * Callback that passes an Int index straight to setPreviewIndex without checking its range.
 */
package cn.quarovex.ly.ui.previewmachine

internal class PreviewIndexSetter(
    private val viewModel: PreviewMachineViewModel,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.setPreviewIndex(index)
    }
}
