/*
 * Holds the theme choice as observable state and writes it to the `app_theme` preferences. The
 * chosen id and the custom config are the StateFlows that the UI collects. The current palette is
 * taken from the custom config when the id is CUSTOM, and from the preset table otherwise. The
 * context must be assigned before save() is called.
 */
package theme

import android.content.Context
import cn.quarovex.ly.ui.theme.AppThemeCustomConfig
import cn.quarovex.ly.ui.theme.AppThemeId
import cn.quarovex.ly.ui.theme.AppThemePalette
import cn.quarovex.ly.ui.theme.SavedAppTheme
import com.google.gson.Gson
import kotlinx.coroutines.flow.MutableStateFlow

/** The app's theme: the chosen preset or custom config and the saved custom themes, kept in prefs `app_theme`. */
object ThemeStore {
    /**
     * Must be set before save() runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    val gson = Gson()
    val mutableThemeId = MutableStateFlow(AppThemeId.FOREST)
    /**
     * Starts as a copy of FOREST's colours, so switching to CUSTOM before anything is loaded shows
     * FOREST's look.
     */
    val mutableCustomConfig = MutableStateFlow(AppThemeCustomConfig.fromPalette(AppThemePalettes.paletteFor(AppThemeId.FOREST)))
    internal val mutableSavedThemes = MutableStateFlow<List<SavedAppTheme>>(emptyList())
    /**
     * Is null when no saved custom theme key has been recorded.
     */
    private val customKey = MutableStateFlow<String?>(null)

    fun currentThemeId(): AppThemeId = mutableThemeId.value

    fun customThemeKey(): String? = customKey.value

    fun setCustomThemeKey(key: String?) {
        customKey.value = key
    }

    internal fun savedThemes(): List<SavedAppTheme> = mutableSavedThemes.value

    /** The palette in force: the custom config's for CUSTOM, else the preset's. */
    fun currentPalette(): AppThemePalette = paletteOf(mutableThemeId.value, mutableCustomConfig.value)

    /**
     * Takes the id and config as arguments, so composables can pass in values they collected and
     * get the same result as currentPalette().
     */
    fun paletteOf(id: AppThemeId, custom: AppThemeCustomConfig): AppThemePalette =
        if (id == AppThemeId.CUSTOM) custom.toPalette() else AppThemePalettes.paletteFor(id)

    /**
     * Writes all four values in one edit. apply() commits the change in memory right away but
     * writes to disk in the background. A null key is stored as a removal of custom_theme_key. The
     * custom config and the saved themes are stored as Gson JSON strings.
     */
    fun save() {
        context.getSharedPreferences("app_theme", Context.MODE_PRIVATE).edit()
            .putString("theme_id", mutableThemeId.value.name)
            .putString("custom_config", gson.toJson(mutableCustomConfig.value))
            .putString("custom_theme_key", customKey.value)
            .putString("saved_custom_themes", gson.toJson(mutableSavedThemes.value))
            .apply()
    }
}
