/*
 * Holds a custom theme as plain values: twelve colours as ARGB ints, plus the visual style,
 * corner, border, shadow, spacing, control height and background style. toPalette turns these into
 * an AppThemePalette, and fromPalette reads a palette back into this form. A palette can therefore
 * be kept as ints and floats and rebuilt later.
 */
package cn.quarovex.ly.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/**
 * As a data class, two configs are equal only when every colour, size and style field matches.
 */
data class AppThemeCustomConfig(
    val background: Int,
    val cardBackground: Int,
    val elevatedBackground: Int,
    val primary: Int,
    val primaryLight: Int,
    val accent: Int,
    val accentStrong: Int,
    val accentText: Int,
    val border: Int,
    val mutedText: Int,
    val shadow: Int,
    val destructive: Int,
    val visualStyle: AppThemeVisualStyle,
    val cardCorner: Float,
    val smallCorner: Float,
    val cardBorderWidth: Float,
    val cardShadowOpacity: Float,
    val cardShadowRadius: Float,
    val cardShadowYOffset: Float,
    val contentSpacing: Float,
    val controlHeight: Float,
    val backgroundStyle: AppThemeBackgroundStyle,
) {
    /**
     * Arguments are passed by position, so their order must follow AppThemePalette's constructor.
     * Swapping two colour or Float slots would still compile but would mix up values.
     */
    fun toPalette(): AppThemePalette {
        // Colors are stored as ARGB ints and converted to Compose colors here
        return AppThemePalette(
            AppThemeId.CUSTOM,
            Color(background),
            Color(cardBackground),
            Color(elevatedBackground),
            Color(primary),
            Color(primaryLight),
            Color(accent),
            Color(accentStrong),
            Color(accentText),
            Color(border),
            Color(mutedText),
            Color(shadow),
            Color(destructive),
            visualStyle,
            cardCorner,
            smallCorner,
            cardBorderWidth,
            cardShadowOpacity,
            cardShadowRadius,
            cardShadowYOffset,
            contentSpacing,
            controlHeight,
            backgroundStyle,
        )
    }

    /**
     * fromPalette also depends on position, against this class's constructor. It drops the
     * palette's id, so a round trip always yields an AppThemeId.CUSTOM palette.
     */
    companion object {
        /** The inverse of [toPalette]: the palette's colours as ARGB ints, its sizes and styles as they are. */
        fun fromPalette(p: AppThemePalette) = AppThemeCustomConfig(
            p.background.toArgb(), p.cardBackground.toArgb(), p.elevatedBackground.toArgb(), p.primary.toArgb(),
            p.primaryLight.toArgb(), p.accent.toArgb(), p.accentStrong.toArgb(), p.accentText.toArgb(), p.border.toArgb(),
            p.mutedText.toArgb(), p.shadow.toArgb(), p.destructive.toArgb(), p.visualStyle, p.cardCorner, p.smallCorner,
            p.cardBorderWidth, p.cardShadowOpacity, p.cardShadowRadius, p.cardShadowYOffset, p.contentSpacing,
            p.controlHeight, p.backgroundStyle,
        )
    }
}
