/*
 * Shows the app's home screen, a list of tool cards, and swaps in one tool screen at a time. The
 * theme id and custom config are collected from ThemeStore; any change recomposes the screen with
 * a new palette and a Material colour scheme built from it. The open tool is tracked as an index
 * into the tools list, and -1 means the home. Both the system back button and each tool's back
 * action set it back to -1.
 */
package ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.quarovex.ly.R
import cn.quarovex.ly.ui.facemodel.FaceModelScreen
import cn.quarovex.ly.ui.filmapplicator.FilmApplicatorScreen
import cn.quarovex.ly.ui.manualcomposition.ManualCompositionScreen
import cn.quarovex.ly.ui.previewmachine.PreviewMachineScreen
import cn.quarovex.ly.ui.theme.AppThemePalette
import theme.ThemeStore

/** The tools that the home opens, by title; each screen gets the action that brings the home back. */
private val tools: List<Pair<String, @Composable (onBack: () -> Unit) -> Unit>> = listOf(
    "手工出图" to { onBack -> ManualCompositionScreen(onBack) },
    "预览机" to { onBack -> PreviewMachineScreen(onBack) },
    "贴膜机" to { onBack ->
        // 去模型管理 opens the face model screen; its back returns to the tool.
        var showModelManager by rememberSaveable { mutableStateOf(false) }
        // showModelManager is remembered inside this tool's lambda, so it is kept only while this
        // tool is open. Closing the tool resets it, and the next opening starts on the applicator
        // again.
        if (showModelManager) FaceModelScreen { showModelManager = false } else FilmApplicatorScreen(onBack, onOpenModelManager = { showModelManager = true })
    },
)

/** The app's main screen: the home with its tools, in the saved theme. */
@Composable
fun MainContent(activity: ComponentActivity) {
    // collectAsState ties recomposition to the flows, so a theme change made anywhere through
    // ThemeStore shows up at once.
    val themeId by ThemeStore.mutableThemeId.collectAsState()
    val custom by ThemeStore.mutableCustomConfig.collectAsState()
    // Is recomputed on each recomposition from the two collected values, not read from
    // currentPalette(), so it always matches the values being observed.
    val palette = ThemeStore.paletteOf(themeId, custom)
    MaterialTheme(colorScheme = palette.colorScheme()) {
        // Holds the open tool's index, or -1 for the home. rememberSaveable keeps it across
        // configuration changes such as rotation.
        var open by rememberSaveable { mutableStateOf(-1) }
        // Only active while a tool is open. On the home, back is not handled here and falls
        // through to the activity's default.
        BackHandler(open >= 0) { open = -1 }
        Surface(Modifier.fillMaxSize(), color = palette.background, contentColor = MaterialTheme.colorScheme.onBackground) {
            // getOrNull turns -1, or any index outside the list, into null, and null shows the
            // home.
            val tool = tools.getOrNull(open)
            if (tool != null) {
                // The lambda passed in is the tool's onBack, and it returns to the home.
                tool.second { open = -1 }
            } else {
                Column(
                    Modifier.fillMaxSize().systemBarsPadding().padding(palette.contentSpacing.dp),
                    verticalArrangement = Arrangement.spacedBy(palette.contentSpacing.dp),
                ) {
                    Text(activity.getString(R.string.app_name), fontSize = 26.sp, color = palette.primary)
                    // The card's position in the list is what gets stored in open, so reordering
                    // tools changes which saved index opens which tool.
                    tools.forEachIndexed { index, (title, _) ->
                        Card(
                            Modifier.fillMaxWidth().clickable { open = index },
                            shape = RoundedCornerShape(palette.cardCorner.dp),
                            colors = CardDefaults.cardColors(containerColor = palette.cardBackground),
                        ) {
                            Text(title, Modifier.padding(palette.contentSpacing.dp), fontSize = 18.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Picks the dark or light Material scheme by the background's luminance below 0.4. MIDNIGHT's
 * 0xFF121418 is far below that and gets the dark scheme. The palette's own five colours replace
 * the scheme's defaults for primary, secondary, background, surface and error.
 */
private fun AppThemePalette.colorScheme() = if (background.luminance() < 0.4f) {
    darkColorScheme(primary = primary, secondary = accent, background = background, surface = cardBackground, error = destructive)
} else {
    lightColorScheme(primary = primary, secondary = accent, background = background, surface = cardBackground, error = destructive)
}
