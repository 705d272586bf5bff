package cn.quarovex.ly.ui.filmapplicator

import U.MutableState

private class ContentBoundsCalculator(
    private val image: FilmImage,
    private val draft: MutableState<FaceStickerState>
) {
    /**
     * Reads draft.value on every call, so the latest draft bounds are used.
     */
    operator fun invoke(): FilmFaceStickerRect? = FilmFaceStickerLayout.contentBounds(
        image.thumbnail,
        draft.value.bounds
    )
}
