/*
 * Bundles one theme's colors, its card and control measurements, and its visual and background
 * styles into one immutable value, which gets equality and copy from being a data class.
 */
package cn.quarovex.ly.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Corner, border, shadow, spacing and height values are plain Floats with no unit or range checks,
 * so the code that reads them decides what they mean.
 */
data class AppThemePalette(
    val id: AppThemeId,
    val background: Color,
    val cardBackground: Color,
    val elevatedBackground: Color,
    val primary: Color,
    val primaryLight: Color,
    val accent: Color,
    val accentStrong: Color,
    val accentText: Color,
    val border: Color,
    val mutedText: Color,
    val shadow: Color,
    val destructive: Color,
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
)
