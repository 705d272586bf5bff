/*
 * Builds the preset colour palettes and looks them up by theme id. Each preset starts from four
 * base colours and a visual style; the private builder works out whether the background is dark,
 * picks the text colour from that, and derives every other palette colour by blending the base
 * colours at fixed fractions. The presets are built once, when the object is first used, and kept
 * in a map keyed by id. Lookups for an id with no preset get FOREST's palette.
 */
package theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import cn.quarovex.ly.ui.theme.AppThemeBackgroundStyle
import cn.quarovex.ly.ui.theme.AppThemeBackgroundStyle.GRADIENT
import cn.quarovex.ly.ui.theme.AppThemeBackgroundStyle.SOLID
import cn.quarovex.ly.ui.theme.AppThemeId
import cn.quarovex.ly.ui.theme.AppThemePalette
import cn.quarovex.ly.ui.theme.AppThemeVisualStyle
import cn.quarovex.ly.ui.theme.AppThemeVisualStyle.EDITORIAL
import cn.quarovex.ly.ui.theme.AppThemeVisualStyle.GLASS
import cn.quarovex.ly.ui.theme.AppThemeVisualStyle.ORGANIC
import cn.quarovex.ly.ui.theme.AppThemeVisualStyle.PLAYFUL

/** The preset palettes: each from a background, a card colour, a primary, an accent and its style. */
object AppThemePalettes {
    /**
     * Turns four ARGB longs, a style and a background style into a full palette. The dark test,
     * the text colour and the corner size are worked out first, because later values blend toward
     * or away from them. The corner radius comes from the style alone, and half of it is passed on
     * as a second size.
     */
    private fun palette(
        id: AppThemeId, background: Long, card: Long, primary: Long, accent: Long,
        style: AppThemeVisualStyle, backgroundStyle: AppThemeBackgroundStyle = SOLID,
    ): AppThemePalette {
        val bg = Color(background)
        val cardColor = Color(card)
        // Averages the three channels, each 0..1, and calls the background dark below 0.4.
        // AURORA's 0xFF1B2233 gives (0.106 + 0.133 + 0.2) / 3 ≈ 0.15, so it is dark and gets light
        // text. FOREST's 0xFFF1F5EE averages about 0.95, so it is light and gets dark text.
        val dark = (bg.red + bg.green + bg.blue) / 3f < 0.4f
        val text = if (dark) Color(0xFFECECEC) else Color(0xFF2B2B2B)
        // The when is used as an expression, so it has to cover every AppThemeVisualStyle value. A
        // new style will not compile until it is given a corner size here.
        val corner = when (style) { ORGANIC -> 18f; EDITORIAL -> 8f; PLAYFUL -> 24f; GLASS -> 16f }
        // The arguments are positional, so their order must match AppThemePalette's constructor
        // exactly. Several are blends: for example, lerp(text, bg, 0.4f) moves 40% of the way from
        // the text colour toward the background. The card variant shifts 6% toward white on dark
        // themes and 6% toward black on light ones. The 1f value is given only to EDITORIAL, and
        // GLASS gets 0.3f where the other styles get 0.12f.
        return AppThemePalette(
            id, bg, cardColor, lerp(cardColor, if (dark) Color.White else Color.Black, 0.06f), Color(primary),
            lerp(Color(primary), Color.White, 0.7f), Color(accent), lerp(Color(accent), Color.Black, 0.2f),
            if (dark) Color.Black else Color.White, lerp(cardColor, text, 0.15f), lerp(text, bg, 0.4f),
            Color(0x33000000), Color(0xFFD64545), style, corner, corner / 2, if (style == EDITORIAL) 1f else 0f,
            if (style == GLASS) 0.3f else 0.12f, 12f, 4f, 16f, 48f, backgroundStyle,
        )
    }

    /**
     * associateBy keeps the last palette for a duplicated id, so each id should appear only once
     * here. CUSTOM is not in the list, so lookups for it go to paletteFor's fallback.
     */
    private val presets = listOf(
        palette(AppThemeId.FOREST, 0xFFF1F5EE, 0xFFFFFFFF, 0xFF2F6B3F, 0xFF8DB87A, ORGANIC),
        palette(AppThemeId.GRAPHITE, 0xFFEDEDED, 0xFFFFFFFF, 0xFF3C3F44, 0xFF7A7F87, EDITORIAL),
        palette(AppThemeId.SAKURA, 0xFFFBEFF1, 0xFFFFFFFF, 0xFFB23A5A, 0xFFE89AAE, ORGANIC),
        palette(AppThemeId.MACARON, 0xFFFFF6F0, 0xFFFFFFFF, 0xFFE0849B, 0xFF8CC9E0, PLAYFUL, GRADIENT),
        palette(AppThemeId.LAVENDER, 0xFFF4F0FA, 0xFFFFFFFF, 0xFF6A4C9C, 0xFFB9A3DD, ORGANIC),
        palette(AppThemeId.MINT, 0xFFEEF8F4, 0xFFFFFFFF, 0xFF2E8A6E, 0xFF8FD6BE, ORGANIC),
        palette(AppThemeId.PEACH, 0xFFFFF3EC, 0xFFFFFFFF, 0xFFD0643C, 0xFFF5B393, PLAYFUL),
        palette(AppThemeId.SEA_GLASS, 0xFFEAF4F6, 0xFFF8FCFD, 0xFF2C7A8C, 0xFF88C4CF, GLASS, GRADIENT),
        palette(AppThemeId.PAPER, 0xFFF7F5F0, 0xFFFFFFFF, 0xFF4A4A4A, 0xFFB0A48C, EDITORIAL),
        palette(AppThemeId.AURORA, 0xFF1B2233, 0xFF263048, 0xFF5ED3B4, 0xFFA27CF0, GLASS, GRADIENT),
        palette(AppThemeId.MIDNIGHT, 0xFF121418, 0xFF1E2128, 0xFF6C9EF8, 0xFF3D5A99, GLASS),
        palette(AppThemeId.GOLD_DARK, 0xFF16130E, 0xFF242018, 0xFFD4AF37, 0xFF8C7328, EDITORIAL),
        palette(AppThemeId.BERRY_MOCHI, 0xFFFCEFF4, 0xFFFFFFFF, 0xFFA3326B, 0xFFF2A6C6, PLAYFUL),
        palette(AppThemeId.LEMON_PUPPY, 0xFFFFFBE6, 0xFFFFFFFF, 0xFF9A7B00, 0xFFFFD93D, PLAYFUL),
        palette(AppThemeId.STARRY_NEKO, 0xFF1D1830, 0xFF2A2342, 0xFFB38CFF, 0xFFFFC86B, GLASS, GRADIENT),
        palette(AppThemeId.MATCHA_BEAR, 0xFFF2F6EA, 0xFFFFFFFF, 0xFF5B7F2B, 0xFFC2A27A, PLAYFUL),
        palette(AppThemeId.PEACH_SODA, 0xFFFFF1F0, 0xFFFFFFFF, 0xFFE2566F, 0xFF7CCBEA, PLAYFUL, GRADIENT),
        palette(AppThemeId.CHEESE_BAGUETTE, 0xFFFFF8EA, 0xFFFFFFFF, 0xFFB3741F, 0xFFF2C14E, ORGANIC),
        palette(AppThemeId.CYBER_GUMMY, 0xFF0F1020, 0xFF1A1B33, 0xFF00E5C7, 0xFFFF4FD8, GLASS, GRADIENT),
        palette(AppThemeId.HERBAL_MOCHI, 0xFFEFF3EA, 0xFFFFFFFF, 0xFF4E6B45, 0xFF9DB48B, ORGANIC),
    ).associateBy { it.id }

    /** The preset of [id]; CUSTOM has none of its own and gets FOREST's (its colours come from the custom config). */
    fun paletteFor(id: AppThemeId): AppThemePalette = presets[id] ?: presets.getValue(AppThemeId.FOREST)
}
