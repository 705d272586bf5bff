package cn.quarovex.ly.ui.filmapplicator

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class FaceStickerDraftDisposable(
    private val vm: FilmApplicatorViewModel,
    private val context: Context,
    private val latestImage: State<FilmImage?>,
    private val latestPreview: State<FilmFaceStickerPreview?>,
) : DisposableEffectResult {
    // Drops the unsaved draft and frees the preview bitmap when the dialog leaves composition
    override fun dispose() {
        // Both values are read through the holders when dispose runs, so the current image and
        // preview are used rather than those from first composition.
        vm.discardFaceStickerDraft(context, latestImage.value)
        // The preview may be null, and then a null bitmap is passed to releaseFaceStickerPreview.
        val preview = latestPreview.value
        vm.releaseFaceStickerPreview(preview?.bitmap)
    }
}
