package cn.quarovex.ly.ui.filmapplicator

import android.content.Context
import kotlin.jvm.internal.Ref

internal class PendingPreviewLoader(
    private val model: FilmApplicatorViewModel,
    private val context: Context,
    private val state: FilmApplicatorState,
    private val pending: Ref.ObjectRef<FilmFaceStickerPreview?>
) {
    // Keeps the built preview in the caller's variable and also returns it.
    suspend operator fun invoke() = model.buildFaceStickerPreview(context, state).also {
        // Set only after the build returns, so a throw or cancellation leaves pending unchanged.
        pending.element = it
    }
}
