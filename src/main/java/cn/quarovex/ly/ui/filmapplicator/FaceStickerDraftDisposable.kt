package cn.quarovex.ly.ui.filmapplicator

import U.G_2
import U.V0_2
import android.content.Context

class FaceStickerDraftDisposable(
    private val vm: FilmApplicatorViewModel,
    private val context: Context,
    private val latestImage: V0_2<FilmImage?>,
    private val latestPreview: V0_2<FilmFaceStickerPreview?>,
) : G_2 {
    // Drops the unsaved draft and frees the preview bitmap when the dialog leaves composition
    override fun dispose() {
        // Both values are read through the holders when dispose runs, so the current image and
        // preview are used rather than those from first composition.
        vm.discardFaceStickerDraft(context, `FaceStickerConfigurationDialog$lambda$45`(latestImage))
        // The preview may be null, and then a null bitmap is passed to releaseFaceStickerPreview.
        val preview = `FaceStickerConfigurationDialog$lambda$46`(latestPreview)
        vm.releaseFaceStickerPreview(preview?.bitmap)
    }
}
