package cn.quarovex.ly.ui.previewmachine

import cn.quarovex.ly.ui.components.PreviewAnnotations

/**
 * Forwards annotation changes to the view model as a (PreviewAnnotations) -> Unit callback.
 */
private class AnnotationsSetter(
    private val viewModel: PreviewMachineViewModel,
) : (PreviewAnnotations) -> Unit {
    override fun invoke(annotations: PreviewAnnotations) {
        viewModel.setAnnotations(annotations)
    }
}
