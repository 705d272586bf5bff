/*
 * Turns the view model into a one-argument callback that hands each annotation bundle to
 * setAnnotations.
 */
package cn.quarovex.ly.ui.previewmachine

import model.AnnotationBundle as PreviewAnnotations

internal class AnnotationsSetter(
    private val viewModel: PreviewMachineViewModel,
) : (PreviewAnnotations) -> Unit {
    override fun invoke(annotations: PreviewAnnotations) {
        viewModel.setAnnotations(annotations)
    }
}
