/*
 * Lays out the face-sticker editing controls in one vertically scrolling column. The only state
 * kept here is the blend menu's open flag. Every chip, slider and menu reads the passed
 * activeSettings or draft.bounds. Each change is reported through onChangeSettings or
 * onChangeBounds as a copy with one field replaced, so the caller must feed the new values back in
 * for any control to move. Picking, removal, undo and redo go straight to their callbacks, and the
 * advanced bounds sliders exist only while showAdvanced is true.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.graphics.RectF
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import components.LabeledSlider

/**
 * The sticker's controls: image pick and removal, undo and redo, the 3×3 anchor grid, size,
 * offsets, rotation, opacity and blend mode, and (advanced) the content bounds in percent.
 */
@Composable
internal fun FaceStickerControls(
    modifier: Modifier,
    managedImage: FilmImage?,
    draft: StickerDraft,
    activeSettings: FilmFaceStickerSettings,
    effectiveBounds: RectF,
    isLoading: Boolean,
    onlyThisFace: Boolean,
    showAdvanced: Boolean,
    canUndo: Boolean,
    canRedo: Boolean,
    onPickFace: () -> Unit,
    onDiscard: () -> Unit,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onChangeSettings: (FilmFaceStickerSettings) -> Unit,
    onSetAdvanced: (Boolean) -> Unit,
    onChangeBounds: (FilmStickerContentBounds?) -> Unit,
) {
    Column(modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The thumbnail appears only once an image is managed, so the row starts with the pick
            // button when nothing is chosen.
            managedImage?.let {
                Image(it.thumbnail.asImageBitmap(), contentDescription = null, modifier = Modifier.size(40.dp))
            }
            // Both picking and removal are disabled while isLoading is true, so neither can be
            // pressed during a load.
            OutlinedButton(onClick = onPickFace, enabled = !isLoading) {
                Text(if (managedImage == null) "选择脸贴图片" else "更换图片")
            }
            if (managedImage != null) {
                TextButton(onClick = onDiscard, enabled = !isLoading) { Text("移除") }
            }
            if (isLoading) CircularProgressIndicator(Modifier.size(24.dp))
            // The weighted empty Box takes the remaining width, which pushes undo and redo to the
            // end of the row.
            Box(Modifier.weight(1f))
            IconButton(onClick = onUndo, enabled = canUndo) { Icon(Icons.AutoMirrored.Outlined.Undo, "撤销") }
            IconButton(onClick = onRedo, enabled = canRedo) { Icon(Icons.AutoMirrored.Outlined.Redo, "重做") }
        }
        // The caption only reflects onlyThisFace: edits go either to the selected face or to every
        // face, and this composable itself does not decide which.
        Text(
            if (onlyThisFace) "正在调整选中的脸" else "正在统一调整所有脸",
            style = MaterialTheme.typography.labelMedium,
        )
        // The anchor picks a cell of the 3×3 grid inside the face rectangle.
        FilmFaceStickerLayout.anchorLabels.chunked(3).forEachIndexed { row, labels ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The anchor is the row-major cell index from 0 to 8. The chip in row 1, column 2
                // gets 1 * 3 + 2 = 5. chunked(3) therefore has to see anchorLabels in that same
                // row-by-row order for labels and anchors to match.
                labels.forEachIndexed { column, label ->
                    val anchor = row * 3 + column
                    FilterChip(
                        selected = activeSettings.anchor == anchor,
                        onClick = { onChangeSettings(activeSettings.copy(anchor = anchor)) },
                        label = { Text(label) },
                    )
                }
            }
        }
        // Each slider sends a copy with exactly one field replaced. The ranges passed are size 5
        // to 100 %, both offsets -100 to 100 %, rotation -180 to 180 ° and opacity 0 to 100 %.
        LabeledSlider("大小", activeSettings.sizePercent, 5, 100, "%") { onChangeSettings(activeSettings.copy(sizePercent = it)) }
        LabeledSlider("水平偏移", activeSettings.offsetX, -100, 100, "%") { onChangeSettings(activeSettings.copy(offsetX = it)) }
        LabeledSlider("垂直偏移", activeSettings.offsetY, -100, 100, "%") { onChangeSettings(activeSettings.copy(offsetY = it)) }
        LabeledSlider("旋转", activeSettings.rotation, -180, 180, "°") { onChangeSettings(activeSettings.copy(rotation = it)) }
        LabeledSlider("不透明度", activeSettings.opacity, 0, 100, "%") { onChangeSettings(activeSettings.copy(opacity = it)) }
        // The open flag is remembered across recompositions and handed to BlendModeMenuContent,
        // which gets the same MutableState as the button that opens the menu.
        val blendMenu = remember { mutableStateOf(false) }
        Box {
            OutlinedButton(onClick = { blendMenu.value = true }) {
                // When no BLEND_MODE_OPTIONS entry has the current value, the raw blendMode string
                // is shown after the label instead of a friendly name.
                Text("混合模式：" + (BLEND_MODE_OPTIONS.firstOrNull { it.value == activeSettings.blendMode }?.label ?: activeSettings.blendMode))
            }
            DropdownMenu(expanded = blendMenu.value, onDismissRequest = { blendMenu.value = false }) {
                BlendModeMenuContent(onChangeSettings, activeSettings, blendMenu)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = showAdvanced, onCheckedChange = onSetAdvanced)
            Text("高级：内容范围", style = MaterialTheme.typography.labelMedium)
        }
        if (showAdvanced) {
            // Bounds are percentages of the sticker image; none means the measured opaque content.
            val bounds = draft.bounds ?: FilmStickerContentBounds()
            // effectiveBounds is in pixels and toInt truncates, so a 199.7 × 80.2 rectangle shows
            // as 199×80px.
            Text(
                "当前内容 ${effectiveBounds.width().toInt()}×${effectiveBounds.height().toInt()}px",
                style = MaterialTheme.typography.bodySmall,
            )
            // Left and top run 0 to 99 while right and bottom run 1 to 100. Nothing here compares
            // opposite edges, so left and right are sent as the sliders give them.
            LabeledSlider("左", bounds.left, 0, 99, "%") { onChangeBounds(bounds.copy(left = it)) }
            LabeledSlider("上", bounds.top, 0, 99, "%") { onChangeBounds(bounds.copy(top = it)) }
            LabeledSlider("右", bounds.right, 1, 100, "%") { onChangeBounds(bounds.copy(right = it)) }
            LabeledSlider("下", bounds.bottom, 1, 100, "%") { onChangeBounds(bounds.copy(bottom = it)) }
            // Sending null returns to the measured content. The button is disabled when bounds are
            // already null, since there is nothing to reset.
            TextButton(onClick = { onChangeBounds(null) }, enabled = draft.bounds != null) { Text("自动识别范围") }
        }
    }
}
