/*
 * Module-internal immutable bundle of sticker settings, per-key overrides mapped by String then
 * Int, and nullable content bounds.
 */
package cn.quarovex.ly.ui.filmapplicator

internal data class StickerDraft(
    val settings: FilmFaceStickerSettings,
    val overrides: Map<String, Map<Int, FilmFaceStickerSettings>>,
    val bounds: FilmStickerContentBounds?,
)
