/*
 * Builds the preview panel of the face sticker dialog from state holders the caller owns. It reads
 * some of them and writes others, so every change flows back to the caller. The canvas gets the
 * preview bitmap, face rectangles, placements and edit settings. It reports face selection,
 * checkpoints and setting changes through callbacks. Chips choose between editing stickers and
 * moving the image. A counter bump asks the canvas to reset its view.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Preview section of the face sticker configuration dialog: header with the large-preview button,
 * the interactive preview canvas, the mode chips with the range toggle and the gesture hint row.
 */
@Composable
internal fun FaceStickerCanvasPanel(
    modifier: Modifier,
    previewState: State<FilmFaceStickerPreview?>,
    loadingPreviewState: State<Boolean>,
    largePreviewState: MutableState<Boolean>,
    placements: List<FilmFaceStickerPlacement>,
    first: FilmImage?,
    imageState: State<FilmImage?>,
    selectedFaceState: MutableState<Int>,
    navigateState: MutableState<Boolean>,
    showRangeState: MutableState<Boolean>,
    settings: FilmFaceStickerSettings,
    onlyThisFaceState: State<Boolean>,
    resetViewKeyState: MutableIntState,
    checkpoint: () -> Unit,
    changeSettings: (Int, FilmFaceStickerSettings) -> Unit,
) {
    // Delegating with "by" makes reads during composition track each state, so the panel
    // recomposes when any of them changes. Each var writes through to the caller's MutableState.
    val preview by previewState
    val loadingPreview by loadingPreviewState
    var largePreview by largePreviewState
    val image by imageState
    var selectedFace by selectedFaceState
    var navigate by navigateState
    var showRange by showRangeState
    val onlyThisFace by onlyThisFaceState
    var resetViewKey by resetViewKeyState

    Column(modifier) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "第一张头像预览",
                Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium,
            )
            // The button is enabled only while a preview exists and no load is running. For
            // example, it stays disabled during a reload even though an older preview is still
            // shown.
            TextButton(
                onClick = { largePreview = true },
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = preview != null && !loadingPreview,
            ) {
                Text("放大预览")
            }
        }

        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Copying the bitmap into a local lets the null check smart-cast it, which a delegated
            // property like preview does not allow.
            val bitmap = preview?.bitmap
            if (bitmap != null) {
                // The face rectangles fall back to an empty list, so the canvas always receives a
                // list. The thumbnail may still be null when there is no current image.
                FaceStickerPreviewCanvas(
                    bitmap,
                    image?.thumbnail,
                    preview?.faceRects ?: emptyList(),
                    placements,
                    selectedFace,
                    navigate,
                    showRange,
                    settings,
                    onlyThisFace,
                    resetViewKey,
                    { selectedFace = it },
                    { checkpoint() },
                    changeSettings,
                )
            } else {
                // The message distinguishes having no first avatar from a preview that is still
                // being prepared.
                Text(if (first == null) "请先添加头像" else "正在准备预览…")
            }
            // The spinner is placed after the content in the centered Box, so it draws on top of
            // either the canvas or the message.
            if (loadingPreview) {
                CircularProgressIndicator(Modifier.size(32.dp))
            }
        }

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Both chips are driven by one boolean, so exactly one of them is selected at any
            // time.
            FilterChip(
                selected = !navigate,
                onClick = { navigate = false },
                label = { Text("调整脸贴") },
            )
            Spacer(Modifier.width(8.dp))
            FilterChip(
                selected = navigate,
                onClick = { navigate = true },
                label = { Text("移动图片") },
            )
            // The range checkbox writes straight to the caller's state, and the canvas receives
            // the new value on the next composition.
            Checkbox(checked = showRange, onCheckedChange = { showRange = it })
            Text("范围", style = MaterialTheme.typography.labelSmall)
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (navigate) {
                    "单指移动图片、双指缩放；切回“调整脸贴”继续编辑。"
                } else {
                    "点选后拖动；角点缩放、顶部圆点旋转；支持双指缩放旋转。"
                },
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
            )
            // The reset button appears only in move-image mode, the mode in which one-finger
            // panning and two-finger zooming change the view.
            if (navigate) {
                // Changing the key makes the preview canvas reset its zoom and offset.
                OutlinedButton(onClick = { resetViewKey += 1 }) {
                    Text("重置视图")
                }
            }
        }
    }
}
