package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.runtime.DisposableEffectResult

// Recycles the canvas bitmap when the editor canvas leaves the composition.
internal class FaceReviewEditorCanvasDisposable(
    private val safeBitmap: android.graphics.Bitmap?
) : DisposableEffectResult {
    /**
     * The bitmap must not be drawn after this runs. A null bitmap is skipped.
     */
    override fun dispose() {
        safeBitmap?.let { safeRecycle(it) }
    }
}
