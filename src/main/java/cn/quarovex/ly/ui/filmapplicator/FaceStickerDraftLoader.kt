package cn.quarovex.ly.ui.filmapplicator

import android.content.Context
import android.net.Uri
import kotlin.jvm.internal.Ref

internal class FaceStickerDraftLoader(
    private val vm: FilmApplicatorViewModel,
    private val context: Context,
    private val it: Uri,
    private val pending: Ref.ObjectRef<FilmImage?>,
) {
    suspend operator fun invoke(): FilmImage? {
        val loaded = vm.loadFaceStickerDraft(context, it)
        // The loaded image, possibly null, is stored in the shared pending holder for the caller
        // to read.
        pending.element = loaded
        return loaded
    }
}
