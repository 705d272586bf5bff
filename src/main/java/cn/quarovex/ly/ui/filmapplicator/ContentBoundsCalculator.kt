/*
 * Wraps a layout call so content bounds can be recomputed on demand.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.graphics.RectF
import androidx.compose.runtime.MutableState

internal class ContentBoundsCalculator(
    private val image: FilmImage,
    private val draft: MutableState<StickerDraft>
) {
    /**
     * Reads draft.value on each call, so bounds edited after construction are used.
     */
    operator fun invoke(): RectF? = FilmFaceStickerLayout.contentBounds(
        image.thumbnail,
        draft.value.bounds
    )
}
