/*
 * Builds one dropdown entry per blend-mode option; picking an entry closes the menu and reports a
 * copy of the active settings in which only the blend mode changes.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.BlendModeMenuContent(
    onSettingsChange: (FilmFaceStickerSettings) -> Unit,
    active: FilmFaceStickerSettings,
    blendMenu: MutableState<Boolean>
) {
    BLEND_MODE_OPTIONS.forEach { option ->
        val onClick: () -> Unit = remember(onSettingsChange, active, option) {
            { selectBlendMode(onSettingsChange, active, option, blendMenu) }
        }
        DropdownMenuItem(
            text = {
                Text(
                    when (option.value) {
                        "overlay" -> "叠加"
                        else -> option.label
                    }
                )
            },
            onClick = onClick
        )
    }
}

private fun selectBlendMode(
    onSettingsChange: (FilmFaceStickerSettings) -> Unit,
    settings: FilmFaceStickerSettings,
    option: BlendModeOption,
    blendMenu: MutableState<Boolean>
) {
    // The menu is closed before the callback runs, so it is already hidden even if the callback
    // throws.
    blendMenu.value = false
    onSettingsChange(settings.copy(blendMode = option.value))
}
