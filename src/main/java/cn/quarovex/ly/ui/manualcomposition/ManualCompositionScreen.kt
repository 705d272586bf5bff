/*
 * Builds the manual composition editor, in which a base image is loaded, image layers are placed
 * over it, each layer is adjusted, and a composed result is generated and exported.
 * ManualCompositionScreen collects the view model's state and keeps the flags for its dialogs and
 * its single open bottom sheet. It passes the holders themselves, not their values, to the sheet
 * content and the background content, so those can both read and change them. CompositionCanvas
 * draws a live preview from the same state and turns taps, drags, pinches and twists into view
 * model calls. The canvas drawing, the layer boxes and hitTestLayerId all place a layer the same
 * way, from the canvas centre plus its centre ratios times the fitted base size.
 */
package cn.quarovex.ly.ui.manualcomposition

import android.graphics.BlendMode
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.*
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.quarovex.ly.ui.filmapplicator.BLEND_MODE_OPTIONS
import components.AppSurface
import components.ExportOptionsPanel
import components.LabeledSlider
import components.ResultPreviewPager
import components.SaveToLibraryDialog
import components.ZipExportDialog
import components.rememberImagePicker
import components.rememberMultiImagePicker
import components.rememberPermissionGatedAction
import dialogs.LibraryFilePickerDialog
import dialogs.SourceImportDialog
import export.ExportOptionsConfig
import export.SourceFileOptions
import export.ZipExportRequest
import java.io.File
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import theme.AccentColor
import theme.SecondaryAccentColor

/**
 * Hosts every overlay of the editor (result pager, ZIP export, source import and export, library
 * picker and save, bottom sheet) above the AppSurface body, each shown only while its own state is
 * set.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManualCompositionScreen(
    onBack: () -> Unit,
    model: ManualCompositionViewModel = viewModel(),
) {
    // The State object is kept as well as its value because the sheet and background builders take
    // the holder itself.
    val stateHolder = model.state.collectAsState()
    val state by stateHolder
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    val zipExportRequestState = remember { mutableStateOf<ZipExportRequest?>(null) }
    var zipExportRequest by zipExportRequestState
    val showSourceImportDialogState = remember { mutableStateOf(false) }
    var showSourceImportDialog by showSourceImportDialogState
    var showResourceSourcePicker by remember { mutableStateOf(false) }
    val showSourceExportDialogState = remember { mutableStateOf(false) }
    var showSourceExportDialog by showSourceExportDialogState
    var pendingSourceLibraryFile by remember { mutableStateOf<SourceFileOptions?>(null) }
    val activeSheetState = remember { mutableStateOf<ManualCompositionSheet?>(null) }
    var activeSheet by activeSheetState
    // Keyed on the selected layer id, so the rename field starts over from the newly selected
    // layer's name on each change of selection, or from an empty string when nothing is selected.
    val renameTextState = remember(state.selectedLayerId) { mutableStateOf(state.selectedLayer?.name ?: "") }
    // A new key makes the canvas drop its measured size and gestures
    val viewportKeyState = remember { mutableStateOf(0) }

    // The device export runs only through the permission gate; the library export below needs no
    // permission and builds the bytes directly.
    val exportSourceToDeviceWithPermission = rememberPermissionGatedAction { model.exportSourceFileToDevice(context) }
    // A cancelled pick gives a null uri, which is ignored so the current base image stays.
    val pickBase = rememberImagePicker { uri ->
        if (uri != null) {
            model.loadBase(context, uri)
        }
    }
    // The whole list of picked uris goes to the model in one call.
    val pickLayers = rememberMultiImagePicker { uris -> model.addLayers(context, uris) }
    // Two separate launchers with the same contract each hand a picked uri to importConfig; a
    // cancelled pick returns null and nothing is imported.
    val pickConfigFromMedia = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            model.importConfig(context, uri)
        }
    }
    val pickConfigFromFiles = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            model.importConfig(context, uri)
        }
    }

    // Show error message
    LaunchedEffect(state.errorMsg) {
        // Keyed on the message, so a new error restarts the effect. showSnackbar suspends until
        // the snackbar goes away, and only then is the error cleared, which lets the same text
        // show again later.
        state.errorMsg?.let {
            snackbarHostState.showSnackbar(it)
            model.clearError()
        }
    }

    // Full-screen result preview overlay
    if (state.previewIndex in state.results.indices) {
        // The pager receives every result bitmap and starts at the chosen index; setting -1 falls
        // outside the indices and closes it.
        val previewBitmaps = state.results.map { it.bitmap }
        ResultPreviewPager(
            entries = previewBitmaps,
            initialIndex = state.previewIndex,
            onDismiss = { model.setPreviewIndex(-1) },
        )
    }

    // A non-null request is both the dialog's input and its visibility flag; dismissing sets it
    // back to null.
    zipExportRequest?.let { request ->
        ZipExportDialog(request, { zipExportRequest = null })
    }

    // Each option first hides this dialog, so only the next step (system picker, media picker or
    // library list) stays on screen.
    if (showSourceImportDialog) {
        SourceImportDialog(
            "导入 .xiaotu 源文件",
            "从系统文件中选择 .xiaotu 源文件",
            "从相册或媒体应用中选择文件",
            false,
            false,
            {
                showSourceImportDialog = false
                // The wildcard MIME type lets any file be picked; the content is judged by
                // importConfig, not by the picker.
                pickConfigFromFiles.launch("*/*")
            },
            {
                showSourceImportDialog = false
                pickConfigFromMedia.launch("*/*")
            },
            {
                showSourceImportDialog = false
                // Swaps this dialog for the in-app library list.
                showResourceSourcePicker = true
            },
            { showSourceImportDialog = false },
        )
    }

    // A library entry carries a filesystem path, so it is wrapped as a file uri to use the same
    // importConfig call as picked content.
    if (showResourceSourcePicker) {
        LibraryFilePickerDialog(
            false,
            "",
            { file ->
                showResourceSourcePicker = false
                val uri = Uri.fromFile(File(file.path))
                model.importConfig(context, uri)
            },
            null,
            { showResourceSourcePicker = false },
        )
    }

    // Set by the library export branch below; showing the save dialog needs the bytes already
    // built. The proposed name drops the extension, so "scene.xiaotu" becomes "scene", and a name
    // without a dot stays whole.
    pendingSourceLibraryFile?.let { file ->
        SaveToLibraryDialog(
            null,
            null,
            listOf(file),
            null,
            file.fileName.substringBeforeLast('.'),
            { _: Int -> pendingSourceLibraryFile = null },
            { pendingSourceLibraryFile = null },
        )
    }

    // Both export choices close this dialog before they act, so it never stays over the next step.
    if (showSourceExportDialog) {
        SourceFileExportDialog(
            onDismiss = { showSourceExportDialog = false },
            onExportToDevice = {
                showSourceExportDialog = false
                exportSourceToDeviceWithPermission()
            },
            onExportToLibrary = {
                showSourceExportDialog = false
                val export = model.buildSourceExport()
                pendingSourceLibraryFile = SourceFileOptions(export.fileName, export.bytes, export.mimeType)
            },
        )
    }

    // Bottom sheet content
    activeSheet?.let { sheet ->
        ModalBottomSheet(
            onDismissRequest = { activeSheet = null },
            contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
        ) {
            // The builder returns a lambda that is invoked with the sheet's own scope as receiver;
            // only the chosen sheet's content is shown, and the null-inset window lets the content
            // handle the system bars itself.
            ManualCompositionSheetContent(
                sheet, pickBase, pickLayers, model, activeSheetState, showSourceImportDialogState,
                showSourceExportDialogState, stateHolder, renameTextState, viewportKeyState,
            )(this)
        }
    }

    AppSurface {
        // The builder call returns a composable lambda, invoked at once inside AppSurface with no
        // receiver.
        ManualCompositionScreenBackground(
            model, renameTextState, stateHolder, onBack, snackbarHostState, viewportKeyState, pickBase,
            showSourceImportDialogState, activeSheetState, context, zipExportRequestState,
        )()
    }
}

// ─── Bottom Sheet Content ──────────────────────────────────────────────────────

@Composable
internal fun SheetTitle(title: String, subtitle: String) {
    // Shared heading for every sheet: accent title, muted subtitle, then a divider that separates
    // them from the body.
    Text(title, color = AccentColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
    Spacer(modifier = Modifier.height(4.dp))
    Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    Spacer(modifier = Modifier.height(12.dp))
    HorizontalDivider()
}

@Composable
private fun EmptySheetHint(text: String) {
    // Stands in for a sheet's controls when nothing is selected.
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = SecondaryAccentColor, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(text, color = AccentColor, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun SheetScrollSection(content: @Composable ColumnScope.() -> Unit) {
    // heightIn comes before verticalScroll so the viewport is capped at 420 dp and taller content
    // scrolls inside it; the padding after the scroll sits inside the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
    ) {
        content()
    }
}

@Composable
internal fun ActionChip(label: String, icon: ImageVector, enabled: Boolean = true, onClick: () -> Unit) {
    // A 999 dp corner radius is larger than the button can ever be, so the corners are clamped and
    // the button is always a full pill.
    OutlinedButton(onClick = onClick, enabled = enabled, shape = RoundedCornerShape(999.dp)) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp))
        Spacer(modifier = Modifier.width(4.dp))
        Text(label)
    }
}

@Composable
private fun CompactLayerIconButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The icon carries the label as its content description, so the control stays announced
        // even though the caption under it is tiny.
        IconButton(onClick = onClick, modifier = Modifier.size(32.dp)) {
            Icon(icon, contentDescription = label, modifier = Modifier.size(16.dp), tint = AccentColor)
        }
        Text(label, color = SecondaryAccentColor, fontSize = 9.sp)
    }
}

@Composable
private fun BottomBarButton(label: String, icon: ImageVector, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // Same pill shape as ActionChip with smaller text; the caller's modifier goes to the button,
    // which lets the dock split a row with weights.
    OutlinedButton(onClick = onClick, modifier = modifier, enabled = enabled, shape = RoundedCornerShape(999.dp)) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp))
        Spacer(modifier = Modifier.width(4.dp))
        Text(label, fontSize = 11.sp)
    }
}

@Composable
private fun BlendModeRow(current: String, onSelect: (String) -> Unit) {
    Column {
        Text("混合模式", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
        Spacer(modifier = Modifier.height(4.dp))
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Options come from a list shared with the film applicator screen; the highlighted
            // chip is the one whose value string equals the layer's current blend mode.
            BLEND_MODE_OPTIONS.forEach { option ->
                val selected = current == option.value
                // clickable comes before padding, so the padded area around the label also takes
                // the tap.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (selected) AccentColor else Color.Transparent)
                        .border(
                            1.dp,
                            if (selected) AccentColor else MaterialTheme.colorScheme.outline,
                            RoundedCornerShape(10.dp),
                        )
                        .clickable { onSelect(option.value) }
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                ) {
                    Text(
                        option.label,
                        fontSize = 11.sp,
                        color = if (selected) Color.White
                        else MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        }
    }
}

/**
 * Only shows the selected layer's values and reports slider moves as integers; turning them back
 * into the layer's fields is left to the callbacks.
 */
@Composable
internal fun AdjustSheet(
    selectedLayer: CompositionLayer?,
    renameText: String,
    onRenameChange: (String) -> Unit,
    onBlendSelect: (String) -> Unit,
    onOpacityChange: (Int) -> Unit,
    onScaleChange: (Int) -> Unit,
    onRotationChange: (Int) -> Unit,
    onOffsetXChange: (Int) -> Unit,
    onOffsetYChange: (Int) -> Unit,
    onPosterizeChange: (Int) -> Unit,
) {
    SheetScrollSection {
        SheetTitle("图层调整", "把名称、混合模式、透明度、缩放、旋转和位置都收进同一个调整面板。")
        Spacer(modifier = Modifier.height(12.dp))
        // Without a selected layer every control is replaced by a hint, so no callback can fire on
        // a null layer.
        if (selectedLayer == null) {
            EmptySheetHint("先在图层面板选中一个图层")
        } else {
            OutlinedTextField(
                value = renameText,
                onValueChange = onRenameChange,
                modifier = Modifier.fillMaxWidth(),
                label = lambdaLayerName,
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
            )
            Spacer(modifier = Modifier.height(12.dp))
            BlendModeRow(current = selectedLayer.blendMode, onSelect = onBlendSelect)
            Spacer(modifier = Modifier.height(12.dp))
            LabeledSlider("不透明度", selectedLayer.opacity, 0, 100, "%", onChange = onOpacityChange)
            // Scale is shown as a percentage truncated by toInt, for example 1.257 becomes 125;
            // the slider range of 5 to 800 covers 0.05x to 8x.
            LabeledSlider("缩放", (selectedLayer.scale * 100f).toInt(), 5, 800, "%", onChange = onScaleChange)
            // toInt cuts toward zero, so 12.7 degrees shows as 12 and -12.7 as -12.
            LabeledSlider("旋转", selectedLayer.rotationDegrees.toInt(), -180, 180, "°", onChange = onRotationChange)
            // Centre ratios from 0 to 1 across the base image map to 0 to 100 percent, with 50 at
            // the middle.
            LabeledSlider("横向", (selectedLayer.centerXRatio * 100f).toInt(), 0, 100, "%", onChange = onOffsetXChange)
            LabeledSlider("纵向", (selectedLayer.centerYRatio * 100f).toInt(), 0, 100, "%", onChange = onOffsetYChange)
            // 0 leaves the layer's colours as they are; 2 and up is the number of levels per channel.
            LabeledSlider("色调分离", selectedLayer.posterizeLevels, 0, 16, "级", onChange = onPosterizeChange)
        }
    }
}

/**
 * Lays out the import and export actions in a wrapping row; the chips come from
 * AssetsSheetFlowRowContent, whose result is invoked with the FlowRow scope as receiver.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AssetsSheet(onImportBase: () -> Unit, onImportLayers: () -> Unit, onImportConfig: () -> Unit, onExportConfig: () -> Unit) {
    SheetScrollSection {
        SheetTitle("素材与配置", "先导入底图，再导入图层素材；也可以直接导入或导出 .xiaotu 源文件。")
        Spacer(modifier = Modifier.height(12.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            with(AssetsSheetFlowRowContent(onImportBase, onImportLayers, onImportConfig, onExportConfig)) { invoke() }
        }
    }
}

// ─── Layer Card ────────────────────────────────────────────────────────────────

@Composable
internal fun LayerCard(
    layer: CompositionLayer,
    number: Int,
    selected: Boolean,
    multiSelected: Boolean,
    onSelect: () -> Unit,
    onToggleSelect: () -> Unit,
    onOpenAdjust: () -> Unit,
    onMoveTop: () -> Unit,
    onMoveBottom: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onToggleVisible: () -> Unit,
    onToggleLocked: () -> Unit,
    onDuplicate: () -> Unit,
    onDelete: () -> Unit,
) {
    // A light accent tint marks the single selected layer; membership in the multi-selection is
    // shown only in the summary line.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (selected) AccentColor.copy(alpha = 0.08f) else MaterialTheme.colorScheme.surfaceVariant
        ),
    ) {
        Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Tapping the thumbnail selects the layer, the same as the first icon button.
                Image(
                    bitmap = layer.thumbnail.asImageBitmap(),
                    contentDescription = layer.name,
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(onClick = onSelect),
                    contentScale = ContentScale.Crop,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // number is zero-based, so the first card reads 图层 1.
                    Text("图层 ${number + 1}", color = SecondaryAccentColor, fontSize = 10.sp)
                    Text(
                        layer.name,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        "${blendLabel(layer.blendMode)} · ${layer.opacity}% · ${if (layer.locked) "锁定" else "可编辑"}${if (multiSelected) " · 多选" else ""}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // The two header buttons report single selection and multi-selection apart, each
                // switching icon and caption with its flag.
                CompactLayerIconButton(if (selected) Icons.Outlined.CheckCircle else Icons.Outlined.Layers, if (selected) "当前" else "选中", onSelect)
                CompactLayerIconButton(if (multiSelected) Icons.Outlined.LayersClear else Icons.Outlined.Layers, if (multiSelected) "取消" else "多选", onToggleSelect)
            }
            Spacer(modifier = Modifier.height(6.dp))
            // Nine row actions do not fit a narrow card, so the row scrolls sideways.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                CompactLayerIconButton(Icons.Outlined.Tune, "调整", onOpenAdjust)
                // Icon and caption name the action a tap performs, not the current state: a
                // visible layer shows the hide icon.
                CompactLayerIconButton(if (layer.visible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility, if (layer.visible) "隐藏" else "显示", onToggleVisible)
                CompactLayerIconButton(if (layer.locked) Icons.Outlined.LockOpen else Icons.Outlined.Lock, if (layer.locked) "解锁" else "锁定", onToggleLocked)
                CompactLayerIconButton(Icons.Outlined.SwapVert, "置顶", onMoveTop)
                CompactLayerIconButton(Icons.Outlined.SwapVert, "置底", onMoveBottom)
                CompactLayerIconButton(Icons.Outlined.ArrowUpward, "上移", onMoveUp)
                CompactLayerIconButton(Icons.Outlined.ArrowDownward, "下移", onMoveDown)
                CompactLayerIconButton(Icons.Outlined.ContentCopy, "复制", onDuplicate)
                CompactLayerIconButton(Icons.Outlined.Delete, "删除", onDelete)
            }
        }
    }
}

/**
 * Every callback takes a layer id, so one handler serves all cards; the card list is built by
 * LayerSheetContent inside the scrolling section.
 */
@Composable
internal fun LayerSheet(
    state: ManualCompositionState,
    onSelect: (String) -> Unit,
    onToggleSelect: (String) -> Unit,
    onOpenAdjust: (String) -> Unit,
    onMoveTop: (String) -> Unit,
    onMoveBottom: (String) -> Unit,
    onMoveUp: (String) -> Unit,
    onMoveDown: (String) -> Unit,
    onToggleVisible: (String) -> Unit,
    onToggleLocked: (String) -> Unit,
    onDuplicate: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    SheetScrollSection {
        with(
            LayerSheetContent(
                state, onSelect, onToggleSelect, onOpenAdjust, onMoveTop, onMoveBottom, onMoveUp,
                onMoveDown, onToggleVisible, onToggleLocked, onDuplicate, onDelete,
            )
        ) { invoke() }
    }
}

/**
 * The quick actions act on the current selection; selectedCount is handed to the first group of
 * chips, which holds the batch align and distribute actions.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun QuickActionsSheet(
    selectedLayer: CompositionLayer?,
    selectedCount: Int,
    onCenter: () -> Unit,
    onFitWidth: () -> Unit,
    onFitHeight: () -> Unit,
    onFitContain: () -> Unit,
    onAlignLeft: () -> Unit,
    onAlignHCenter: () -> Unit,
    onAlignRight: () -> Unit,
    onAlignTop: () -> Unit,
    onAlignVCenter: () -> Unit,
    onAlignBottom: () -> Unit,
    onDistributeH: () -> Unit,
    onDistributeV: () -> Unit,
    onResetTransform: () -> Unit,
    onMoveTop: () -> Unit,
    onMoveBottom: () -> Unit,
    onDuplicate: () -> Unit,
    onDelete: () -> Unit,
    onToggleVisible: () -> Unit,
    onToggleLocked: () -> Unit,
    onResetViewport: () -> Unit,
    onFlipHorizontal: () -> Unit,
    onFlipVertical: () -> Unit,
    onCenterHorizontally: () -> Unit,
    onCenterVertically: () -> Unit,
    onNormalizeScale: () -> Unit,
    onMinScale: () -> Unit,
    onMaxScale: () -> Unit,
    onMinOpacity: () -> Unit,
    onMaxOpacity: () -> Unit,
    onClearRotation: () -> Unit,
    onPosterizeOff: () -> Unit,
    onPosterizeLow: () -> Unit,
    onPosterizeMedium: () -> Unit,
) {
    SheetScrollSection {
        SheetTitle("快捷操作", "把高频动作放进一屏内，减少来回滚动和寻找功能。多选时可批量对齐和分布。")
        Spacer(modifier = Modifier.height(12.dp))
        // All actions are hidden until a layer is selected, even when a multi-selection exists
        // without a primary layer.
        if (selectedLayer == null) {
            EmptySheetHint("先在图层面板选中一个图层")
        } else {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Called with the FlowRow scope as receiver so its chips share one wrapping flow
                // with the chips that follow.
                QuickActionsSheetContent(
                    onCenter, onFitWidth, onFitHeight, onFitContain, onResetTransform, onResetViewport,
                    selectedCount, onAlignLeft, onAlignHCenter, onAlignRight, onAlignTop, onAlignVCenter,
                    onAlignBottom, onDistributeH, onDistributeV, onMoveTop, onMoveBottom, onDuplicate,
                    onDelete, selectedLayer, onToggleVisible, onToggleLocked,
                )(this)
                ActionChip("水平翻转", Icons.Outlined.Flip, onClick = onFlipHorizontal)
                ActionChip("垂直翻转", Icons.Outlined.Flip, onClick = onFlipVertical)
                ActionChip("横向居中", Icons.Outlined.AlignHorizontalCenter, onClick = onCenterHorizontally)
                ActionChip("纵向居中", Icons.Outlined.AlignVerticalCenter, onClick = onCenterVertically)
                ActionChip("原始大小", Icons.Outlined.FitScreen, onClick = onNormalizeScale)
                // These chips carry no values; the limits they apply sit in their callbacks.
                ActionChip("最小缩放", Icons.Outlined.ZoomOut, onClick = onMinScale)
                ActionChip("最大缩放", Icons.Outlined.ZoomIn, onClick = onMaxScale)
                ActionChip("全透明", Icons.Outlined.Opacity, onClick = onMinOpacity)
                ActionChip("不透明", Icons.Outlined.Opacity, onClick = onMaxOpacity)
                ActionChip("清除旋转", Icons.Outlined.RestartAlt, onClick = onClearRotation)
                ActionChip("取消色调分离", Icons.Outlined.Tune, onClick = onPosterizeOff)
                ActionChip("轻度色调分离", Icons.Outlined.Tune, onClick = onPosterizeLow)
                ActionChip("中度色调分离", Icons.Outlined.Tune, onClick = onPosterizeMedium)
            }
        }
    }
}

// ─── Bottom Workspace Dock ─────────────────────────────────────────────────────

@Composable
internal fun BottomWorkspaceDock(
    modifier: Modifier = Modifier,
    state: ManualCompositionState,
    onOpenAssets: () -> Unit,
    onOpenLayers: () -> Unit,
    onOpenAdjust: () -> Unit,
    onOpenQuick: () -> Unit,
    onPreview: () -> Unit,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onClearSelection: () -> Unit,
    onModeChange: (String) -> Unit,
    onExportPrefixChange: (String) -> Unit,
    onDismissResults: () -> Unit,
    onSave: () -> Unit,
    onShare: () -> Unit,
    onShareAsZip: (String) -> Unit,
    onZipExport: (ZipExportRequest) -> Unit,
    onGenerate: () -> Unit,
    onClearBase: () -> Unit,
    onResetViewport: () -> Unit,
) {
    // The dock is slightly translucent and rounded only at the top, since it floats over the
    // bottom of the canvas.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
        tonalElevation = 10.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 12.dp, vertical = 10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    // Shows the multi-selection count when there is one, otherwise a generic
                    // title.
                    Text(
                        if (state.selectedLayerIds.isEmpty()) "画布工作区" else "已选 ${state.selectedLayerIds.size} 个图层",
                        color = AccentColor,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        state.selectedLayer?.name ?: "拖动画布可以让底图避开底部工具区",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp,
                        maxLines = 1,
                    )
                }
                OutlinedButton(onClick = onResetViewport, shape = RoundedCornerShape(999.dp), content = lambdaReset)
            }
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Undo and redo are enabled only while the state reports a step to take in that
                // direction.
                BottomBarButton("撤销", Icons.AutoMirrored.Outlined.Undo, onUndo, enabled = state.undoCount > 0)
                BottomBarButton("重做", Icons.AutoMirrored.Outlined.Redo, onRedo, enabled = state.redoCount > 0)
                BottomBarButton("取消选择", Icons.Outlined.Deselect, onClearSelection, enabled = state.selectedLayerIds.isNotEmpty())
                BottomBarButton("清除底图", Icons.Outlined.HideImage, onClearBase)
            }
            Spacer(modifier = Modifier.height(8.dp))
            Spacer(modifier = Modifier.height(8.dp))
            // Once results exist the full ResultDock takes this slot; before that only a generate
            // button and a disabled save are shown.
            if (state.results.isNotEmpty()) {
                ResultDock(
                    modifier = Modifier.fillMaxWidth(),
                    state = state,
                    onPreview = onPreview,
                    onModeChange = onModeChange,
                    onExportPrefixChange = onExportPrefixChange,
                    onDismiss = onDismissResults,
                    onSave = onSave,
                    onShare = onShare,
                    onShareAsZip = onShareAsZip,
                    onZipExport = onZipExport,
                    onGenerate = onGenerate,
                )
                Spacer(modifier = Modifier.height(10.dp))
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = onGenerate,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(999.dp),
                        content = lambdaGenerate,
                    )
                    // Nothing to save before a result exists
                    Button(
                        onClick = onSave,
                        modifier = Modifier.weight(1f),
                        enabled = false,
                        shape = RoundedCornerShape(999.dp),
                        content = lambdaSave,
                    )
                }
                Spacer(modifier = Modifier.height(10.dp))
            }
            // Four equal-weight buttons each open one bottom sheet.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                BottomBarButton("素材", Icons.Outlined.PhotoLibrary, onOpenAssets, Modifier.weight(1f))
                BottomBarButton("图层", Icons.Outlined.Layers, onOpenLayers, Modifier.weight(1f))
                BottomBarButton("调整", Icons.Outlined.Tune, onOpenAdjust, Modifier.weight(1f))
                BottomBarButton("快捷", Icons.Outlined.FlashOn, onOpenQuick, Modifier.weight(1f))
            }
        }
    }
}

// ─── Result Dock ───────────────────────────────────────────────────────────────

@Composable
private fun ResultDock(
    modifier: Modifier = Modifier,
    state: ManualCompositionState,
    onPreview: () -> Unit,
    onModeChange: (String) -> Unit,
    onExportPrefixChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
    onShare: () -> Unit,
    onShareAsZip: (String) -> Unit,
    onZipExport: (ZipExportRequest) -> Unit,
    onGenerate: () -> Unit,
) {
    // Summarises the first result and hosts the shared export panel; the regenerate button stays
    // below in every case.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f)),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            if (state.results.isNotEmpty()) {
                // Only the first result's thumbnail is shown; tapping it calls onPreview.
                val first = state.results.first()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(68.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(12.dp))
                            .clickable(onClick = onPreview)
                    ) {
                        Image(
                            bitmap = first.thumbnail.asImageBitmap(),
                            contentDescription = "结果预览",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    Spacer(modifier = Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text("结果已生成", color = AccentColor, fontWeight = FontWeight.SemiBold)
                        Text(
                            if (state.saved) "已保存，可继续调整后重新生成" else "可预览、切换导出方式并保存",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    IconButton(onClick = onDismiss, content = lambdaCloseResultIcon)
                }
                Spacer(modifier = Modifier.height(10.dp))
                // Arguments are positional; the sixth enables the export actions only while
                // results exist and no processing runs, and the save and ZIP labels switch once
                // the result is saved.
                val exportOptions = ExportOptionsConfig(
                    state.exportMode,
                    state.exportPrefix,
                    onExportPrefixChange,
                    "manual_composition",
                    state.saved,
                    state.results.isNotEmpty() && !state.processing,
                    if (state.saved) "已保存" else "保存结果",
                    if (state.saved) "已保存 ZIP" else "导出结果 ZIP",
                    "分享图片",
                    "分享压缩包",
                    onModeChange,
                    onSave,
                    onZipExport,
                    onShare,
                    onShareAsZip,
                )
                ExportOptionsPanel(exportOptions, null)
                Spacer(modifier = Modifier.height(10.dp))
            }
            OutlinedButton(
                onClick = onGenerate,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(999.dp),
                content = lambdaRegenerate,
            )
        }
    }
}

// ─── Source File Export Dialog ──────────────────────────────────────────────────

@Composable
private fun SourceFileExportDialog(
    onDismiss: () -> Unit,
    onExportToDevice: () -> Unit,
    onExportToLibrary: () -> Unit,
) {
    // The dialog body is a lambda invoked with the Card's column scope, giving it the two export
    // choices and the dismiss action.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            SourceFileExportDialogContent(onExportToDevice, onExportToLibrary, onDismiss)(this)
        }
    }
}

// ─── Composition Canvas ────────────────────────────────────────────────────────

@Composable
internal fun CompositionCanvas(
    state: ManualCompositionState,
    viewportKey: Int,
    topPadding: Dp,
    bottomPadding: Dp,
    onSelectLayer: (String) -> Unit,
    onClearSelection: () -> Unit,
    onToggleSelectLayer: (String) -> Unit,
    onOpenAdjust: () -> Unit,
    onDragLayer: (String, Offset) -> Unit,
    onCommitLayerScale: (Float) -> Unit,
    onCommitLayerRotation: (Float) -> Unit,
) {
    // Holds all drawing and gestures of the editing surface. Positions are computed in pixels and
    // turned into dp only for layout, and the layer boxes, the canvas drawing and hitTestLayerId
    // use the same centre formula.
    val density = LocalDensity.current
    // Keyed on viewportKey, so the measured size and the pan both go back to their starting values
    // whenever the screen issues a new key.
    var canvasSize by remember(viewportKey) { mutableStateOf(IntSize(0, 0)) }
    // A drag on empty canvas shifts the whole canvas; 归位 gives a new viewportKey and so no shift.
    var canvasPan by remember(viewportKey) { mutableStateOf(Offset.Zero) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(viewportKey) { detectDragGestures { change, drag -> change.consume(); canvasPan += drag } }
            .graphicsLayer { translationX = canvasPan.x; translationY = canvasPan.y }
            .padding(top = topPadding, bottom = bottomPadding)
            .onSizeChanged { canvasSize = it },
        contentAlignment = Alignment.Center,
    ) {
        val baseBitmap = state.baseBitmap
        if (baseBitmap != null) {
            // Fit the base image into the measured area, keeping its aspect ratio
            val availableWidth = canvasSize.width.toFloat().coerceAtLeast(1f)
            val availableHeight = canvasSize.height.toFloat().coerceAtLeast(1f)
            // The smaller ratio wins so the whole image fits. Example: area 1080x1600 px and
            // bitmap 2000x1000 give min(0.54, 1.6) = 0.54, so the base is drawn at 1080x540.
            val baseScale = min(availableWidth / baseBitmap.width, availableHeight / baseBitmap.height)
            val baseWidth = (baseBitmap.width * baseScale).coerceAtLeast(1f)
            val baseHeight = (baseBitmap.height * baseScale).coerceAtLeast(1f)
            // The lambda is rebuilt when the layers, the measured size or the fit scale change, so
            // taps test against current geometry.
            val hitTest: (Offset) -> String? = remember(state.layers, canvasSize, baseScale) {
                { offset -> hitTestLayerId(offset, state.layers, canvasSize, baseWidth, baseHeight, baseScale) }
            }
            // The size already has the bitmap's aspect ratio, so FillBounds stretches nothing.
            Image(
                bitmap = baseBitmap.asImageBitmap(),
                contentDescription = "底图",
                modifier = Modifier.size(with(density) { baseWidth.toDp() }, with(density) { baseHeight.toDp() }),
                contentScale = ContentScale.FillBounds,
            )
            // matchParentSize gives this overlay the padded area, so tap positions share
            // canvasSize's frame and its centre matches hitTestLayerId's centre.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .pointerInput(state.layers, canvasSize, viewportKey) {
                        with(CompositionCanvasTapHandler(hitTest, onSelectLayer, onOpenAdjust, onToggleSelectLayer, onClearSelection)) {
                            invoke()
                        }
                    },
                // The drawing and the layer boxes sit inside the tap area, so a tap on a layer box
                // reaches the tap handler too; a drag is consumed by the box before it gets there.
                contentAlignment = Alignment.Center,
            ) {
            // Posterized copies for the preview, made again only when a layer's bitmap or levels change.
            val posterizeKeys = state.layers.map { it.bitmap to it.posterizeLevels }
            val posterized = remember(posterizeKeys) {
                // Only levels of 2 or more get a copy; 0 and 1 have no entry and fall back to the
                // original bitmap when drawn.
                state.layers.filter { it.posterizeLevels >= 2 }
                    .associate { it.id to ManualCompositionViewModel.posterize(it.bitmap, it.posterizeLevels) }
            }
            // Layers are painted with the native canvas so Android blend modes apply
            Canvas(modifier = Modifier.matchParentSize()) {
                // List order is paint order, so the last layer is drawn on top; hitTestLayerId
                // walks the list in reverse for the same reason.
                state.layers.forEach { layer ->
                    if (layer.visible) {
                        // A ratio of 0.5 puts the layer at the canvas centre; 0 or 1 puts it on
                        // the base image's edge. Example: ratio 0.75 on a 1080 px base sits 270 px
                        // right of centre.
                        val centerX = (layer.centerXRatio - 0.5f) * baseWidth + size.width / 2f
                        val centerY = (layer.centerYRatio - 0.5f) * baseHeight + size.height / 2f
                        // Layer size is its bitmap times its own scale times the base fit.
                        // Example: a 400 px wide bitmap at scale 1.5 with baseScale 0.5 is drawn
                        // 300 px wide.
                        val drawWidth = layer.scale * layer.bitmap.width * baseScale
                        val drawHeight = layer.scale * layer.bitmap.height * baseScale
                        val canvas = drawContext.canvas
                        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                        // Percent becomes an 8-bit alpha: 50 gives 127.5, rounded to 128; the
                        // clamp keeps values beyond 0 to 100 within 0 to 255.
                        paint.alpha = (layer.opacity / 100f * 255f).roundToInt().coerceIn(0, 255)
                        applyPreviewBlendMode(paint, layer.blendMode)
                        // save and restore confine this layer's translate, rotate and flip to it
                        // alone.
                        canvas.nativeCanvas.save()
                        canvas.nativeCanvas.translate(centerX, centerY)
                        canvas.nativeCanvas.rotate(layer.rotationDegrees)
                        // The flip comes after the rotation, so it mirrors the bitmap about the
                        // layer's own centre and axes, and the rect below is centred on the origin
                        // for that reason.
                        canvas.nativeCanvas.scale(if (layer.flipHorizontal) -1f else 1f, if (layer.flipVertical) -1f else 1f)
                        canvas.nativeCanvas.drawBitmap(
                            posterized[layer.id] ?: layer.bitmap,
                            null,
                            RectF(-drawWidth / 2f, -drawHeight / 2f, drawWidth / 2f, drawHeight / 2f),
                            paint,
                        )
                        canvas.nativeCanvas.restore()
                    }
                }
            }
            state.layers.forEach { layer ->
                if (layer.visible) {
                    // A layer counts as selected when it is the primary selection or is in the
                    // multi-selection.
                    val selected = layer.id == state.selectedLayerId || state.selectedLayerIds.contains(layer.id)
                    // Both gesture detectors are keyed on id and base size, not on selection (a
                    // drag selecting the layer would restart them and be lost), nor on scale; the
                    // drag detector turns its drag by the rotation it is keyed on. This state lets the transform
                    // handler read the layer's current values instead of the ones from when the
                    // gesture began.
                    val latestLayer by rememberUpdatedState(layer)
                    // Offsets are measured from the centre, matching the Box's centred content
                    // alignment.
                    val offsetX = (layer.centerXRatio - 0.5f) * baseWidth
                    val offsetY = (layer.centerYRatio - 0.5f) * baseHeight
                    // The 1 px floor keeps a layer box from collapsing to zero size, while the
                    // drawn rect above has no such floor.
                    val layerWidth = (layer.scale * layer.bitmap.width * baseScale).coerceAtLeast(1f)
                    val layerHeight = (layer.scale * layer.bitmap.height * baseScale).coerceAtLeast(1f)
                    Box(
                        modifier = Modifier
                            .offset(with(density) { offsetX.toDp() }, with(density) { offsetY.toDp() })
                            .size(with(density) { layerWidth.toDp() }, with(density) { layerHeight.toDp() })
                            .graphicsLayer {
                                // rotationZ turns about the box centre, matching the draw
                                // rotation. Pointer input declared after this layer receives
                                // coordinates in the box's rotated frame.
                                rotationZ = layer.rotationDegrees
                                compositingStrategy = CompositingStrategy.Offscreen
                            }
                            .background(Color.Transparent)
                            .border(
                                if (selected) 2.dp else 0.dp,
                                if (selected) AccentColor else Color.Transparent,
                                RoundedCornerShape(8.dp),
                            )
                            .pointerInput(layer.id, baseWidth, baseHeight, layer.rotationDegrees) {
                                with(
                                    CompositionCanvasDragHandler(
                                        onSelectLayer, layer, { dx, dy -> onDragLayer(layer.id, Offset(dx, dy)) }, baseWidth, baseHeight,
                                    )
                                ) { invoke() }
                            }
                            .pointerInput(layer.id, baseWidth, baseHeight) {
                                // detectTransformGestures reports the zoom as a factor per event,
                                // so each event multiplies the current scale: 1.0 then 1.1 then
                                // 1.1 again gives 1.21. Rotation deltas come in degrees and are
                                // added.
                                detectTransformGestures { _, pan, zoom, rotation ->
                                    onSelectLayer(latestLayer.id)
                                    // This handler sees the pointers first and consumes their
                                    // moves, so it also moves the layer. The pan is in the box's
                                    // rotated frame; turning it back gives the canvas direction.
                                    val turned = pan.turnedBy(latestLayer.rotationDegrees)
                                    // Dividing by the fitted base size turns the pixel pan into a
                                    // change of centre ratio: 54 px across a 1080 px base is 0.05.
                                    onDragLayer(latestLayer.id, Offset(turned.x / baseWidth, turned.y / baseHeight))
                                    onCommitLayerScale(latestLayer.scale * zoom)
                                    onCommitLayerRotation(latestLayer.rotationDegrees + rotation)
                                }
                            }
                    )
                }
            }
            }
        }
    }
}

// ─── Helpers ───────────────────────────────────────────────────────────────────

private fun applyPreviewBlendMode(paint: Paint, blendMode: String) {
    // Paint.blendMode exists only from API 29; on older devices the paint is left as it is and the
    // layer draws with ordinary alpha compositing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Keys follow CSS blend mode names; "lighter" maps to PLUS, and any unknown value falls
        // back to normal source-over drawing.
        val mode = when (blendMode) {
            "luminosity" -> BlendMode.LUMINOSITY
            "hard-light" -> BlendMode.HARD_LIGHT
            "darken" -> BlendMode.DARKEN
            "soft-light" -> BlendMode.SOFT_LIGHT
            "overlay" -> BlendMode.OVERLAY
            "screen" -> BlendMode.SCREEN
            "saturation" -> BlendMode.SATURATION
            "color-dodge" -> BlendMode.COLOR_DODGE
            "hue" -> BlendMode.HUE
            "color" -> BlendMode.COLOR
            "lighten" -> BlendMode.LIGHTEN
            "lighter" -> BlendMode.PLUS
            "multiply" -> BlendMode.MULTIPLY
            "color-burn" -> BlendMode.COLOR_BURN
            "exclusion" -> BlendMode.EXCLUSION
            "difference" -> BlendMode.DIFFERENCE
            else -> BlendMode.SRC_OVER
        }
        paint.blendMode = mode
    }
}

/**
 * Values absent from the shared list, an empty string included, are labelled 标准.
 */
private fun blendLabel(value: String): String =
    BLEND_MODE_OPTIONS.find { it.value == value }?.label ?: "标准"

// Returns the topmost visible layer under the pointer, testing in each layer's rotated frame
private fun hitTestLayerId(
    pointer: Offset,
    layers: List<CompositionLayer>,
    canvasSize: IntSize,
    baseWidth: Float,
    baseHeight: Float,
    baseScale: Float,
): String? {
    // Centres come from canvasSize, which matches the frame of the tap overlay that supplies the
    // pointer.
    val centerX = canvasSize.width / 2f
    val centerY = canvasSize.height / 2f

    // Reverse order tests the topmost painted layer first, so the first hit is what the user sees
    // under the finger. Hidden layers are skipped, and lock state is not checked here.
    for (i in layers.indices.reversed()) {
        val layer = layers[i]
        if (!layer.visible) continue

        val layerCenterX = (layer.centerXRatio - 0.5f) * baseWidth + centerX
        val layerCenterY = (layer.centerYRatio - 0.5f) * baseHeight + centerY
        val dx = pointer.x - layerCenterX
        val dy = pointer.y - layerCenterY
        val rotation = Math.toRadians(layer.rotationDegrees.toDouble())
        // Turns the pointer offset by the negative of the layer's rotation into the layer's own
        // axes. Example: at 90 degrees, an offset of (0, 50) becomes local (50, 0). Flips need no
        // handling because the rectangle is symmetric about its centre.
        val localX = (cos(rotation) * dx + sin(rotation) * dy).toFloat()
        val localY = (cos(rotation) * dy + sin(rotation) * -dx).toFloat()
        val halfWidth = layer.scale * layer.bitmap.width * baseScale / 2f
        val halfHeight = layer.scale * layer.bitmap.height * baseScale / 2f
        // Points exactly on the edge count as inside; with no hit the loop ends and null is
        // returned.
        if (abs(localX) <= halfWidth && abs(localY) <= halfHeight) {
            return layer.id
        }
    }
    return null
}
