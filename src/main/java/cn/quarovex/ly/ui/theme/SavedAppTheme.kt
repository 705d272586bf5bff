/*
 * Pairs a key and display name with a custom theme configuration, visible only within its module.
 */
package cn.quarovex.ly.ui.theme

internal data class SavedAppTheme(
    val key: String,
    val name: String,
    val config: AppThemeCustomConfig,
)
