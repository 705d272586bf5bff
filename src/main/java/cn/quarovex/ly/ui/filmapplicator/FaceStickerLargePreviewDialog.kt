/*
 * Shows a full-window dialog for adjusting face stickers on a larger preview. It first draws the
 * caller's preview, then swaps in a higher-resolution one that the view model builds on a
 * background dispatcher. Sticker placements are recomputed from whichever preview is on screen.
 * Face selection, gesture start and transforms go back through the callbacks. The dialog owns only
 * the bitmap it builds: the view model releases it when the dialog leaves composition, or in the
 * loader's finally block if it was never handed over.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun FaceStickerLargePreviewDialog(
    state: FilmApplicatorState,
    vm: FilmApplicatorViewModel,
    preview: FilmFaceStickerPreview?,
    sticker: Bitmap?,
    settings: FilmFaceStickerSettings,
    overrides: Map<Int, FilmFaceStickerSettings>,
    contentBounds: FilmStickerContentBounds?,
    selectedFace: Int,
    onlyThisFace: Boolean,
    onSelect: (Int) -> Unit,
    onGestureStart: () -> Unit,
    onTransform: (Int, FilmFaceStickerSettings) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Stays null until the build succeeds; while it is null, the caller's preview is drawn
    // instead.
    var highResolution by remember { mutableStateOf<FilmFaceStickerPreview?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Each press of the reset button increments this value, and the new value is passed to the
    // canvas.
    var resetViewKey by remember { mutableIntStateOf(0) }
    // The onDispose lambda is created once under the Unit key, so it reads this updated state to
    // release the bitmap held at disposal rather than the null from the first composition.
    val latestPreview by rememberUpdatedState(highResolution)
    DisposableEffect(Unit) {
        onDispose {
            vm.releaseFaceStickerPreview(latestPreview?.bitmap)
        }
    }

    // The Unit key runs the load once per entry into composition, and closing the dialog cancels
    // it.
    LaunchedEffect(Unit) {
        // Holds the freshly built preview until it is handed over, so it is released on failure or cancellation
        var pending: FilmFaceStickerPreview? = null
        try {
            val loaded = withContext(Dispatchers.Default) {
                vm.buildFaceStickerPreview(context, state, 2048).also { pending = it }
            }
            highResolution = loaded
            // Clearing this after assignment keeps the finally block from releasing a bitmap that
            // highResolution now owns; the DisposableEffect releases it later.
            pending = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = "清晰预览加载失败，正在显示原预览"
        } finally {
            vm.releaseFaceStickerPreview(pending?.bitmap)
            // Runs on success, failure and cancellation alike, so the spinner always stops once
            // loading ends.
            loading = false
        }
    }

    val dialogPreview = highResolution ?: preview
    val placements =
        remember(dialogPreview, sticker, settings, overrides, contentBounds, state.faceProtect) {
            if (sticker != null && state.faceProtect)
                FilmFaceStickerLayout.placements(sticker, dialogPreview?.faceRects.orEmpty(), settings, overrides, contentBounds)
            else emptyList()
        }

    // Turning off the platform default width lets the Surface's fillMaxSize cover the whole
    // window.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(12.dp)
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "脸贴调整",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium
                    )
                    TextButton(onClick = { resetViewKey++ }) {
                        Text("重置")
                    }
                    TextButton(onClick = onDismiss) {
                        Text("关闭")
                    }
                }
                Text(
                    text = "触碰脸贴可移动、缩放、旋转；空白处可移动、缩放画面。",
                    style = MaterialTheme.typography.bodySmall
                )
                // weight(1f) gives the canvas all height left after the header and hint. The
                // spinner is declared after the canvas, so it is drawn centred on top of it.
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    // If both previews are null, only the spinner or an empty box appears.
                    if (dialogPreview != null) {
                        FaceStickerPreviewCanvas(
                            dialogPreview.bitmap,
                            sticker,
                            dialogPreview.faceRects,
                            placements,
                            selectedFace,
                            false,
                            true,
                            settings,
                            onlyThisFace,
                            resetViewKey,
                            onSelect,
                            onGestureStart,
                            onTransform,
                            automaticNavigation = true,
                            contentDescription = "脸贴大图，可移动、缩放和旋转脸贴",
                            showAllPlacements = true
                        )
                    }
                    if (loading) CircularProgressIndicator(Modifier.size(32.dp))
                }
                // Only a failed load sets error; a successful or cancelled load leaves it null.
                error?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
