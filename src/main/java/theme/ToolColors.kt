package theme

import androidx.compose.ui.graphics.Color

/** Colours the tool screens name, taken from the palette of the current theme. */
val AccentColor: Color get() = ThemeStore.currentPalette().accent
val SecondaryAccentColor: Color get() = ThemeStore.currentPalette().mutedText
val TitleTextColor: Color get() = ThemeStore.currentPalette().primary
val ClearActionColor: Color get() = ThemeStore.currentPalette().destructive
val HintTextColor: Color get() = ThemeStore.currentPalette().mutedText
val Primary500: Color get() = ThemeStore.currentPalette().primary
val Neutral500: Color = Color(0xFF6B7280)

/** Button and text colours taken from the palette of the current theme. */
object TextColorDefaults {
    fun accentColor(): Color = ThemeStore.currentPalette().accent

    fun confirmButtonColor(): Color = ThemeStore.currentPalette().destructive
}
