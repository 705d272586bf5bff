package theme

import androidx.compose.ui.graphics.Color

/** Colours the tool screens name, taken from the palette of the current theme. */
val AccentColor: Color get() = ThemeStore.currentPalette().accent
val SecondaryAccentColor: Color get() = ThemeStore.currentPalette().mutedText
val TitleTextColor: Color get() = ThemeStore.currentPalette().primary
