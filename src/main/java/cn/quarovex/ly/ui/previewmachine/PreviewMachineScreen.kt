/*
 * Builds the preview-machine screen. The user picks a template whose regions are found in the view
 * model. They add photos, reorder them in a drag grid, and can set a watermark, a background and
 * annotation text before generating result pages. Each page can then be adjusted by dragging
 * inside a full-page preview. PreviewMachineScreen collects vm.state on every recomposition and
 * renders it. Every control calls back into the view model, while local remembered flags only
 * decide which dialog is open and hold the pending config or ZIP export. Config files move through
 * a chain of dialogs: a source chooser or library picker leads to importConfig, and the export
 * dialog leads to a device export or a library save.
 */
package cn.quarovex.ly.ui.previewmachine

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import components.AppSurface
import components.ExportOptionsPanel
import components.LabeledSlider
import components.SaveToLibraryDialog
import components.ZipExportDialog
import components.rememberImagePicker
import components.rememberMultiImagePicker
import components.rememberPermissionGatedAction
import dialogs.LibraryFilePickerDialog
import dialogs.SourceImportDialog
import export.ExportMode
import export.ExportOptionsConfig
import export.SourceFileOptions
import export.ZipExportRequest
import library.LibraryFile
import model.Annotation
import model.AnnotationBundle
import theme.AccentColor as Accent
import theme.TitleTextColor as Ink
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * A card with a title, a description and two buttons of equal width; it holds no state and only
 * forwards taps to onImport and onExport.
 */
@Composable
private fun ConfigActionCard(
    title: String,
    description: String,
    onImport: () -> Unit,
    onExport: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        tonalElevation = 1.dp
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                title,
                color = Ink,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(modifier = Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Both buttons take weight(1f), so they split the row evenly after the 8dp gap.
                FilledTonalButton(
                    onClick = onImport,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp),
                    content = PreviewMachineButtonContents.importConfig
                )
                Button(
                    onClick = onExport,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp),
                    content = PreviewMachineButtonContents.exportConfig
                )
            }
        }
    }
}

/**
 * Shows the photos in rows of four square cells. A long-press drag moves one cell visually, and on
 * release the drop cell is worked out from the drag offset and reported as onMove(from, to). The
 * list is never changed here: the caller must pass back a reordered list for the numbers and order
 * to change. Each cell also offers a remove button that calls onRemove.
 */
@SuppressLint("UnusedBoxWithConstraintsScope")
@Composable
private fun PhotoReorderGrid(
    photos: List<PhotoImage>,
    onMove: (Int, Int) -> Unit,
    onRemove: (PhotoImage) -> Unit
) {
    val columns = 4
    val spacing = 6.dp
    val density = androidx.compose.ui.platform.LocalDensity.current
    // Ceiling division: 5 photos in 4 columns give (5 + 3) / 4 = 2 rows; an empty list gives 0
    // rows, so nothing is drawn.
    val rows = (photos.size + columns - 1) / columns
    // -1 means no cell is being dragged; these two values are shared by every cell's gesture
    // handler, so only one drag is tracked at a time.
    var draggingIndex by remember { mutableStateOf(-1) }
    var dragOffset by remember { mutableStateOf(Offset.Zero) }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // This width turns drag distance into cells: the box width minus three 6dp gaps, split
        // four ways, e.g. (360 - 18) / 4 = 85.5dp.
        val cellWidth = (maxWidth - spacing * (columns - 1)) / columns
        val cellWidthPx = with(density) { cellWidth.toPx() }
        // Cells are square through aspectRatio(1f), so a row is taken to be as tall as a cell is
        // wide.
        val rowHeightPx = cellWidthPx
        Column(modifier = Modifier.fillMaxWidth()) {
            repeat(rows) { row ->
                Row(modifier = Modifier.fillMaxWidth()) {
                    // Row-major index: row 1, column 2 gives 1 * 4 + 2 = 6.
                    repeat(columns) { col ->
                        val index = row * columns + col
                        if (index < photos.size) {
                            val photo = photos[index]
                            val isDragging = draggingIndex == index
                            // pointerInput is keyed on photos.size, so each cell's gesture handler
                            // is rebuilt when photos are added or removed; the tinted background
                            // marks the cell being dragged.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .aspectRatio(1f)
                                    .padding(3.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(if (isDragging) Color(0x33FACC15) else Color(0xFFF1F5F9))
                                    .pointerInput(photos.size) {
                                        // Dragging starts only after a long press, so a plain
                                        // swipe is left to the screen's vertical scroll. On
                                        // release, the drag offset is added to the cell's own
                                        // column and row, rounded, and clamped to the grid. For
                                        // example, index 5 (row 1, column 1) dragged by x = +170
                                        // and y = -180 with 171px cells gives column 1.99 → 2 and
                                        // row -0.05 → 0, so the target is 2 and onMove(5, 2) is
                                        // called. With 6 photos, a drop on the empty slot 7 is
                                        // clamped to 5. A drop on its own cell calls nothing.
                                        detectDragGesturesAfterLongPress(
                                            onDragStart = {
                                                draggingIndex = index
                                                dragOffset = Offset.Zero
                                            },
                                            onDrag = { _, dragAmount ->
                                                dragOffset += dragAmount
                                            },
                                            onDragEnd = {
                                                val currentCol = (index % columns).toFloat() + dragOffset.x / cellWidthPx
                                                val currentRow = (index / columns).toFloat() + dragOffset.y / rowHeightPx
                                                val newCol = currentCol.roundToInt().coerceIn(0, columns - 1)
                                                val newRow = currentRow.roundToInt().coerceIn(0, rows - 1)
                                                val rawTarget = newRow * columns + newCol
                                                val target = rawTarget.coerceIn(0, photos.lastIndex)
                                                if (target != index) onMove(index, target)
                                                draggingIndex = -1
                                                dragOffset = Offset.Zero
                                            },
                                            onDragCancel = {
                                                draggingIndex = -1
                                                dragOffset = Offset.Zero
                                            }
                                        )
                                    }
                                    .graphicsLayer {
                                        // Only the dragged cell follows the finger and grows by
                                        // 5%; its slot in the layout stays put, so other cells
                                        // move only after onMove changes the list.
                                        if (isDragging) {
                                            translationX = dragOffset.x
                                            translationY = dragOffset.y
                                            scaleX = 1.05f
                                            scaleY = 1.05f
                                        }
                                    },
                                contentAlignment = Alignment.TopEnd
                            ) {
                                // Crop fills the square cell from the thumbnail and cuts off
                                // whatever overflows.
                                Image(
                                    bitmap = photo.thumbnail.asImageBitmap(),
                                    contentDescription = photo.uri.lastPathSegment,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                                // The badge shows the 1-based position, so it follows the order
                                // after each move.
                                Text(
                                    "${index + 1}",
                                    color = Color.White,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier
                                        .padding(4.dp)
                                        .clip(RoundedCornerShape(999.dp))
                                        .background(Color(0xFF0F172A))
                                        .padding(horizontal = 6.dp, vertical = 2.dp)
                                )
                                // clickable comes before clip and background, so the whole 24dp
                                // square reacts to taps, not only the dark circle inside it.
                                Box(
                                    modifier = Modifier
                                        .size(24.dp)
                                        .clickable { onRemove(photo) }
                                        .padding(2.dp)
                                        .clip(RoundedCornerShape(999.dp))
                                        .background(Color.Black.copy(alpha = 0.42f)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        Icons.Default.Close,
                                        contentDescription = "删除",
                                        tint = Color.White,
                                        modifier = Modifier.size(14.dp)
                                    )
                                }
                            }
                        } else {
                            // An empty slot keeps its share of the row, so the last row's cells
                            // stay as wide as the others.
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

/**
 * A stateless dialog offering two export targets; the buttons only call their callbacks, and the
 * caller is the one that closes the dialog.
 */
@Composable
private fun PreviewConfigExportDialog(
    onDismiss: () -> Unit,
    onExportToDevice: () -> Unit,
    onExportToLibrary: () -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp)
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("导出预览模板配置", style = MaterialTheme.typography.titleMedium)
                Text("请选择配置导出方式。", style = MaterialTheme.typography.bodyMedium)
                Button(onClick = onExportToDevice, modifier = Modifier.fillMaxWidth(), content = PreviewMachineButtonContents.exportToDevice)
                Button(onClick = onExportToLibrary, modifier = Modifier.fillMaxWidth(), content = PreviewMachineButtonContents.exportToLibrary)
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End), content = PreviewMachineButtonContents.cancel)
            }
        }
    }
}

/**
 * Hosts the whole screen. The default view model comes from viewModel(), so it is kept by the
 * surrounding ViewModelStoreOwner across recompositions and configuration changes.
 */
@Composable
fun PreviewMachineScreen(
    onBack: () -> Unit,
    vm: PreviewMachineViewModel = viewModel()
) {
    // Controls read straight from this state on each recomposition and keep no copies, except the
    // annotation text field.
    val state by vm.state.collectAsState()
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    // The remembered flags from here on only choose which dialog is drawn; each dialog's callbacks
    // set its own flag back to false.
    var showLibraryPicker by remember { mutableStateOf(false) }
    var selectedLibraryItem by remember { mutableStateOf<LibraryFile?>(null) }
    var showSourceImportDialog by remember { mutableStateOf(false) }
    var showResourceSourcePicker by remember { mutableStateOf(false) }
    var showSourceExportDialog by remember { mutableStateOf(false) }
    // Holds the exported config file waiting to be saved to the library; while it is non-null
    // SaveToLibraryDialog is shown, and saving or dismissing resets it to null.
    var pendingSourceLibraryFile by remember { mutableStateOf<SourceFileOptions?>(null) }
    // True only while exportSourceFileToLibrary is running; it shows the spinner at the bottom of
    // the page.
    var sourceFileWorking by remember { mutableStateOf(false) }
    // Tied to this composition, so a library export launched in it is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    // The device export runs through rememberPermissionGatedAction instead of calling the view model
    // directly.
    val exportSourceToDeviceWithPermission = rememberPermissionGatedAction {
        vm.exportSourceFileToDevice(context)
    }
    // Each picker ignores a cancelled pick, a null uri or an empty list, so the view model is only
    // called with real input.
    val pickTemplate = rememberImagePicker { uri ->
        if (uri != null) vm.loadTemplate(context, uri)
    }
    val pickPhotos = rememberMultiImagePicker { uris ->
        if (uris.isNotEmpty()) vm.addPhotos(context, uris)
    }
    val pickWatermark = rememberImagePicker { uri ->
        if (uri != null) vm.loadWatermark(context, uri)
    }
    val pickBackground = rememberImagePicker { uri ->
        if (uri != null) vm.loadBackground(context, uri)
    }
    var zipRequest by remember { mutableStateOf<ZipExportRequest?>(null) }
    var showResultsLibrarySave by remember { mutableStateOf(false) }
    // Keyed on state.annotations: whenever the view model's annotations change, the field resets
    // to the first annotation's text, or to empty if there is none. Typing alone leaves
    // state.annotations unchanged, so edits stay in the field until Apply.
    var annotationText by remember(state.annotations) { mutableStateOf(state.annotations.items.firstOrNull()?.text.orEmpty()) }
    val pickConfigFromMedia = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) vm.importConfig(context, uri)
    }
    val pickConfigFromFiles = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) vm.importConfig(context, uri)
    }

    // Each message is shown once. The effect restarts when the message changes, waits while the
    // snackbar is up (showSnackbar suspends), then clears the message in the view model, so the
    // same text can later trigger the effect again.
    LaunchedEffect(state.errorMsg) {
        state.errorMsg?.let { snackbarHostState.showSnackbar(it); vm.clearError() }
    }
    // Notices run in their own effect but share the one snackbar host, which shows one message at
    // a time.
    LaunchedEffect(state.noticeMsg) {
        state.noticeMsg?.let { snackbarHostState.showSnackbar(it); vm.clearNotice() }
    }

    // Each entry closes this chooser before opening its picker, so the picker never returns to a
    // chooser that is still open.
    if (showSourceImportDialog) {
        SourceImportDialog(
            title = "导入 .xtylj 配置",
            filesDescription = "从系统文件中选择预览机配置文件",
            mediaDescription = "从媒体应用中选择配置文件",
            onPickFromFiles = {
                showSourceImportDialog = false
                pickConfigFromFiles.launch("*/*")
            },
            onPickFromMedia = {
                showSourceImportDialog = false
                pickConfigFromMedia.launch("*/*")
            },
            onPickFromLibrary = {
                showSourceImportDialog = false
                showResourceSourcePicker = true
            },
            onDismiss = { showSourceImportDialog = false }
        )
    }

    if (showResourceSourcePicker) {
        LibraryFilePickerDialog(
            false,
            "",
            { file ->
                showResourceSourcePicker = false
                val uri = Uri.fromFile(File(file.path))
                vm.importConfig(context, uri)
            },
            onDismiss = { showResourceSourcePicker = false }
        )
    }

    // Only the exported config file is passed; the proposed name drops the extension, so
    // "config.xtylj" becomes "config".
    pendingSourceLibraryFile?.let { file ->
        SaveToLibraryDialog(
            bitmaps = null,
            imageFiles = null,
            files = listOf(file),
            title = file.fileName,
            defaultName = file.fileName.substringBeforeLast('.'),
            onSaved = { pendingSourceLibraryFile = null },
            onDismiss = { pendingSourceLibraryFile = null }
        )
    }

    // Both export paths close this dialog first; the device path goes through the permission-gated
    // action, and the library path runs in scope.
    if (showSourceExportDialog) {
        PreviewConfigExportDialog(
            onDismiss = { showSourceExportDialog = false },
            onExportToDevice = {
                showSourceExportDialog = false
                exportSourceToDeviceWithPermission()
            },
            onExportToLibrary = {
                showSourceExportDialog = false
                scope.launch {
                    // The flag wraps the suspend call, so the spinner shows for just as long as
                    // the export runs; a null result counts as a failure and shows a snackbar
                    // instead of the save dialog.
                    sourceFileWorking = true
                    val exported = vm.exportSourceFileToLibrary()
                    sourceFileWorking = false
                    // A non-null result hands over to the library save dialog drawn above through
                    // pendingSourceLibraryFile.
                    if (exported != null) {
                        pendingSourceLibraryFile = exported
                    } else {
                        snackbarHostState.showSnackbar("导出失败")
                    }
                }
            }
        )
    }

    // zipRequest is set by the export panel's ZIP callback and cleared on dismiss; while it is
    // non-null the ZIP dialog is shown.
    zipRequest?.let { request ->
        ZipExportDialog(request = request, onDismiss = { zipRequest = null })
    }
    // Only result page files that still exist on disk are offered, and the proposed name carries
    // the current time in milliseconds, so each opening proposes a different name.
    if (showResultsLibrarySave) {
        SaveToLibraryDialog(
            bitmaps = null,
            imageFiles = state.resultPageFiles.filter { it.exists() },
            files = null,
            title = "保存到资源库",
            defaultName = "preview_${System.currentTimeMillis()}",
            onSaved = { showResultsLibrarySave = false },
            onDismiss = { showResultsLibrarySave = false }
        )
    }

    AppSurface {
        Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState) },
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The header's action button here leads back through onBack rather than opening a
                // picker.
                SectionLabel("预览机", enabled = true, onClick = onBack)
                ConfigActionCard(
                    title = "预览机配置",
                    description = "导入或导出 .xtylj 配置文件",
                    onImport = { showSourceImportDialog = true },
                    onExport = { showSourceExportDialog = true }
                )
                // Reset is disabled while a job is processing.
                TextButton(onClick = vm::resetToDefaults, enabled = !state.processing) { Text("恢复默认设置") }
                SectionLabel("模板", enabled = true, onClick = pickTemplate)
                // The template block appears only once a template is loaded; it overlays the
                // regions from state and gives their count.
                state.templateBitmap?.let { template ->
                    TemplatePreviewWithRegions(template, state.regions, Modifier.fillMaxWidth().height(220.dp))
                    Text("已识别 ${state.regions.size} 个透明区域")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = pickTemplate, content = PreviewMachineButtonContents.replace)
                        OutlinedButton(onClick = vm::removeTemplate, content = PreviewMachineButtonContents.remove)
                        OutlinedButton(onClick = vm::redetectRegions) { Text("重新识别") }
                    }
                }
                // Slider ranges: alpha threshold 10 to 250, minimum area 100 to 50000 px, region
                // expansion -120 to 200 px; each change goes straight to its view model setter.
                LabeledSlider("透明阈值", state.alphaThreshold, 10, 250, "", vm::setAlphaThreshold)
                LabeledSlider("最小区域", state.minArea, 100, 50_000, "px", vm::setMinArea)
                LabeledSlider("区域扩展", state.regionExpandPx, -120, 200, "px", vm::setRegionExpandPx)
                SwitchRow("合并为单个区域", state.forceSingleRegion, ForceSingleRegionSetter(vm))
                SwitchRow("单张照片填满所有区域", state.singlePhotoFill) { vm.toggleSinglePhotoFill() }
                SectionLabel("照片", enabled = true, onClick = pickPhotos)
                // Moves go to vm::movePhoto and removals to vm.removePhoto by id; the grid redraws
                // from the state.photos that comes back.
                PhotoReorderGrid(state.photos, vm::movePhoto) { photo -> vm.removePhoto(photo.id) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = pickPhotos, content = PreviewMachineButtonContents.addMore)
                    TextButton(onClick = vm::clearPhotos, enabled = state.photos.isNotEmpty(), content = PreviewMachineButtonContents.clear)
                }
                // The watermark controls below are shown only while a watermark thumbnail exists
                // in state.
                SectionLabel("水印", enabled = true, onClick = pickWatermark)
                state.watermarkThumbnail?.let { thumbnail ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Image(thumbnail.asImageBitmap(), contentDescription = "水印", modifier = Modifier.size(56.dp))
                        OutlinedButton(onClick = pickWatermark, content = PreviewMachineButtonContents.replace)
                        OutlinedButton(onClick = vm::removeWatermark, content = PreviewMachineButtonContents.remove)
                    }
                    SwitchRow("启用水印", state.watermarkEnabled, WatermarkEnabledSetter(vm))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The selected scope is drawn as a filled Button and the others as
                        // outlined ones; inside this loop the name scope means the watermark
                        // scope, not the coroutine scope above.
                        PreviewWatermarkScope.entries.forEach { scope ->
                            val selected = state.watermarkScope == scope
                            if (selected) Button(onClick = { vm.setWatermarkScope(scope) }) { WatermarkLabel(scope) }
                            else OutlinedButton(onClick = { vm.setWatermarkScope(scope) }) { WatermarkLabel(scope) }
                        }
                    }
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        PreviewWatermarkBlendMode.entries.forEach { mode ->
                            FilterChip(state.watermarkBlendMode == mode, { vm.setWatermarkBlendMode(mode) }, { Text(mode.label) })
                        }
                    }
                    // Opacity is held as a fraction and shown in percent: 0.35 shows as 35, and a
                    // slider value of 60 is sent back as 0.6.
                    LabeledSlider("水印不透明度", (state.watermarkOpacity * 100).roundToInt(), 0, 100, "%") { vm.setWatermarkOpacity(it / 100f) }
                    LabeledSlider("水印大小", state.watermarkScale, 50, 200, "%", vm::setWatermarkScale)
                }
                SectionLabel("背景", enabled = true, onClick = pickBackground)
                state.backgroundThumbnail?.let { thumbnail ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Image(thumbnail.asImageBitmap(), contentDescription = "背景", modifier = Modifier.size(56.dp))
                        OutlinedButton(onClick = vm::removeBackground, content = PreviewMachineButtonContents.remove)
                    }
                }
                SwitchRow("背景填充区域", state.useBackgroundAsRegionFill, vm::setUseBackgroundAsRegionFill)
                SwitchRow("高级背景（首张照片模糊铺底）", state.advancedBackgroundEnabled, AdvancedBackgroundEnabledSetter(vm))
                // The advanced settings are only hidden while the switch is off; nothing here
                // resets their values.
                if (state.advancedBackgroundEnabled) {
                    SwitchRow("背景模糊", state.backgroundBlurEnabled, BackgroundBlurEnabledSetter(vm))
                    LabeledSlider("模糊半径", state.backgroundBlurRadius, 0, 80, "", vm::setBackgroundBlurRadius)
                    LabeledSlider("输出尺寸", state.outputScale, 50, 300, "%", vm::setOutputScale)
                    LabeledSlider("图组大小", state.previewGroupScale, 20, 120, "%", vm::setPreviewGroupScale)
                    LabeledSlider("图组水平偏移", state.previewGroupOffsetX, -100, 100, "", vm::setPreviewGroupOffsetX)
                    LabeledSlider("图组垂直偏移", state.previewGroupOffsetY, -100, 100, "", vm::setPreviewGroupOffsetY)
                }
                SectionLabel("文字标注")
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(annotationText, { annotationText = it }, Modifier.weight(1f), label = { Text("标注文字") }, singleLine = true)
                    // Apply builds a bundle of at most one annotation, and blank text sends an
                    // AnnotationBundle built with no arguments. The new state.annotations then
                    // resets annotationText to the first item's text, which is the text just
                    // applied.
                    TextButton(onClick = {
                        val bundle = if (annotationText.isBlank()) AnnotationBundle() else AnnotationBundle(items = listOf(Annotation(text = annotationText)))
                        AnnotationsSetter(vm)(bundle)
                    }) { Text("应用") }
                }
                // Generate is enabled only when nothing is processing or loading, a template is
                // loaded and there is at least one photo.
                Button(
                    onClick = { vm.generate(context) },
                    enabled = !state.processing && !state.loading && state.templateBitmap != null && state.photos.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                    content = PreviewMachineButtonContents.generate
                )
                // The bar runs while either flag is set; the progress text appears only when the
                // view model has given some.
                if (state.processing || state.loading) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    if (state.progressText.isNotEmpty()) Text(state.progressText, style = MaterialTheme.typography.bodySmall)
                }
                if (state.resultThumbnails.isNotEmpty()) {
                    SectionLabel("预览结果（${state.resultThumbnails.size} 页）")
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // showPage is made once for the row and called with the tapped page's
                        // index.
                        val showPage = PreviewIndexSetter(vm)
                        // The current page's thumbnail gets an Accent background; the 2dp padding
                        // after it leaves that colour visible as a frame.
                        state.resultThumbnails.forEachIndexed { index, thumbnail ->
                            Image(
                                thumbnail.asImageBitmap(),
                                contentDescription = "第 ${index + 1} 页",
                                modifier = Modifier
                                    .size(72.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(if (index == state.previewIndex) Accent else Color.Transparent)
                                    .padding(2.dp)
                                    .clickable { showPage(index) },
                                contentScale = ContentScale.Fit
                            )
                        }
                    }
                    // The full-size bitmap is preferred, falling back to the page's thumbnail. The
                    // editor is shown only for a non-negative page with a picture and a loaded
                    // template, whose width serves as the page width for converting drag
                    // distances.
                    val page = state.previewIndex
                    val shown = state.previewFullBitmap ?: state.resultThumbnails.getOrNull(page)
                    val template = state.templateBitmap
                    if (page >= 0 && shown != null && template != null) {
                        Text("拖动照片可调整其在区域内的位置", style = MaterialTheme.typography.bodySmall)
                        // Each drag step goes to adjustRegionOffset for this page and region, and
                        // finalizeRegionOffset is called once when the drag ends.
                        PagePreviewEditor(
                            bitmap = shown,
                            pageWidth = template.width,
                            regions = state.regions,
                            onDrag = { region, dx, dy -> vm.adjustRegionOffset(context, page, region, dx, dy) },
                            onDragEnd = { vm.finalizeRegionOffset(context, page) }
                        )
                    }
                    // A re-rendered page brings a new thumbnail; the full page is then loaded again.
                    // Showing another page is no re-render: that page is being loaded already.
                    val rerendered = state.resultThumbnails.getOrNull(page)
                    // remember(page) keeps the thumbnail that was current when this page was first
                    // shown and is reset each time page changes.
                    val shownThumbnail = remember(page) { rerendered }
                    LaunchedEffect(rerendered) {
                        // The check uses reference inequality, so only a new thumbnail object
                        // counts as a re-render; the page is loaded again only when a full bitmap
                        // is already being shown.
                        if (rerendered != null && rerendered !== shownThumbnail && state.previewFullBitmap != null) vm.setPreviewIndex(page)
                    }
                }
                // The export panel appears once there are result page files or page assignments.
                if (state.resultPageFiles.isNotEmpty() || state.pageAssignments.isNotEmpty()) {
                    // Gallery save passes a null file name. ZIP save goes through ZipExportDialog:
                    // its result first stores the chosen prefix and then saves under the chosen
                    // file name. Export mode arrives as a string and is turned back into
                    // ExportMode through valueOf.
                    ExportOptionsPanel(
                        ExportOptionsConfig(
                            state.exportMode,
                            state.exportPrefix,
                            ExportPrefixSetter(vm),
                            "preview_machine",
                            state.saved,
                            !state.processing,
                            "保存到相册",
                            "保存为 ZIP",
                            "分享图片",
                            "分享 ZIP",
                            { mode -> ExportModeSetter(vm)(ExportMode.valueOf(mode)) },
                            { vm.save(context, null) },
                            { request ->
                                zipRequest = ZipExportRequest(request.defaultName, request.exportPrefix) { result ->
                                    vm.setExportPrefix(result.exportPrefix)
                                    vm.save(context, result.fileName)
                                }
                            },
                            { vm.share(context) },
                            { zipName -> vm.shareAsZip(context, zipName) }
                        )
                    )
                    // Saving to the library needs at least one result page file and no running
                    // job.
                    OutlinedButton(
                        onClick = { showResultsLibrarySave = true },
                        enabled = state.resultPageFiles.isNotEmpty() && !state.processing,
                        content = PreviewMachineButtonContents.saveToLibrary
                    )
                }
                if (sourceFileWorking) {
                    CircularProgressIndicator()
                }
            }
        }
    }
}

/**
 * A bold heading row; the action button is drawn only when enabled is true, so a call with
 * defaults gives a plain heading.
 */
@Composable
private fun SectionLabel(
    text: String,
    enabled: Boolean = false,
    onClick: () -> Unit = {}
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = Ink,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
        if (enabled) {
            TextButton(onClick = onClick, contentPadding = ButtonDefaults.TextButtonContentPadding) { Text("操作") }
        }
    }
}

/**
 * Draws the template fitted inside the box and outlines each region with a numbered badge. Region
 * bounds are in bitmap pixels and are mapped to box pixels with the same scale and centring that
 * ContentScale.Fit uses, so the overlay lines up with the image.
 */
@SuppressLint("UnusedBoxWithConstraintsScope")
@Composable
private fun TemplatePreviewWithRegions(
    bitmap: Bitmap,
    regions: List<TransparentRegion>,
    modifier: Modifier = Modifier
) {
    BoxWithConstraints(modifier = modifier) {
        // constraints are in pixels, unlike maxWidth in BoxWithConstraints, so these match the
        // Canvas coordinates.
        val boxWidth = constraints.maxWidth.toFloat()
        val boxHeight = constraints.maxHeight.toFloat()
        val bitmapWidth = bitmap.width.toFloat()
        val bitmapHeight = bitmap.height.toFloat()
        val density = LocalDensity.current
        val badgePaddingX = with(density) { 6.dp.toPx() }
        val badgePaddingY = with(density) { 4.dp.toPx() }

        // The Paint is created once per composition, but its text size is set on every
        // recomposition, so it follows the current density.
        val badgeTextPaint = remember {
            android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.WHITE
                textAlign = android.graphics.Paint.Align.LEFT
                typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
            }
        }
        badgeTextPaint.textSize = with(density) { 11.sp.toPx() }

        // The smaller ratio fits the whole bitmap. For example, a 1000x500 bitmap in a 360x220 px
        // box gives min(0.36, 0.44) = 0.36; it is drawn 360x180, with offsetX 0 and offsetY (220 -
        // 180) / 2 = 20, so bitmap point (100, 100) lands at (36, 56).
        val scale = minOf(boxWidth / bitmapWidth, boxHeight / bitmapHeight)
        val offsetX = (boxWidth - bitmapWidth * scale) / 2f
        val offsetY = (boxHeight - bitmapHeight * scale) / 2f

        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = "模板",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )

        if (regions.isNotEmpty()) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                regions.forEachIndexed { index, region ->
                    val left = region.bounds.left * scale + offsetX
                    val top = region.bounds.top * scale + offsetY
                    val right = region.bounds.right * scale + offsetX
                    val bottom = region.bounds.bottom * scale + offsetY

                    // A translucent fill is drawn first and a 2dp outline over it, so the edges
                    // stay visible over the fill.
                    drawRect(
                        color = Accent.copy(alpha = 0.18f),
                        topLeft = Offset(left, top),
                        size = Size(right - left, bottom - top)
                    )
                    drawRect(
                        color = Accent,
                        topLeft = Offset(left, top),
                        size = Size(right - left, bottom - top),
                        style = Stroke(width = 2.dp.toPx())
                    )

                    // The badge number is the 1-based position in regions, the same order the
                    // region count refers to.
                    val badgeText = "${index + 1}"
                    val textWidth = badgeTextPaint.measureText(badgeText)
                    val fontMetrics = badgeTextPaint.fontMetrics
                    val textHeight = fontMetrics.descent - fontMetrics.ascent

                    // Badge background sized to the label text plus padding on each side
                    drawRect(
                        color = Ink.copy(alpha = 0.92f),
                        topLeft = Offset(left, top),
                        size = Size(badgePaddingX * 2f + textWidth, badgePaddingY * 2f + textHeight)
                    )

                    // drawText places text by its baseline; ascent is negative, so top + padding -
                    // ascent puts the top of the glyphs padding below the badge's top edge.
                    drawContext.canvas.nativeCanvas.drawText(
                        badgeText,
                        left + badgePaddingX,
                        top + badgePaddingY - fontMetrics.ascent,
                        badgeTextPaint
                    )
                }
            }
        }
    }
}

/**
 * A label taking the spare width plus a switch; checked comes only from the caller, and onChange
 * receives the new value.
 */
@Composable
private fun SwitchRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Shows a generated page; dragging inside one of the template's regions moves that region's photo.
 * Drag distances are turned into page pixels before they reach the view model.
 */
@Composable
private fun PagePreviewEditor(
    bitmap: Bitmap,
    pageWidth: Int,
    regions: List<TransparentRegion>,
    onDrag: (Int, Float, Float) -> Unit,
    onDragEnd: () -> Unit
) {
    // The box takes the bitmap's aspect ratio, so FillBounds does not distort it; coerceAtLeast(1)
    // avoids dividing by zero for a bitmap of zero height.
    BoxWithConstraints(Modifier.fillMaxWidth().aspectRatio(bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1))) {
        // Converts on-screen pixels to page pixels: a 2000 px wide page shown 800 px wide gives
        // 2.5, so a 10 px drag moves 25 page pixels.
        val toPage = pageWidth / constraints.maxWidth.toFloat().coerceAtLeast(1f)
        // Index of the region under the drag's start point, or -1 when the drag began outside
        // every region.
        var dragRegion by remember { mutableStateOf(-1) }
        // The running gesture calls the latest callbacks, which name the page now shown.
        val drag by rememberUpdatedState(onDrag)
        val dragEnd by rememberUpdatedState(onDragEnd)
        Image(
            bitmap.asImageBitmap(),
            contentDescription = "预览页",
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(regions, toPage) {
                    // Keyed on regions and toPage, so the detector restarts when either changes.
                    // When regions overlap, indexOfFirst picks the first one containing the start
                    // point. Drag steps are always consumed but sent only for a region. Only a
                    // drag that ended normally on a region calls dragEnd, and a cancel just resets
                    // the index.
                    detectDragGestures(
                        onDragStart = { start ->
                            dragRegion = regions.indexOfFirst { it.bounds.contains((start.x * toPage).toInt(), (start.y * toPage).toInt()) }
                        },
                        onDrag = { change, amount ->
                            change.consume()
                            if (dragRegion >= 0) drag(dragRegion, amount.x * toPage, amount.y * toPage)
                        },
                        onDragEnd = { if (dragRegion >= 0) dragEnd(); dragRegion = -1 },
                        onDragCancel = { dragRegion = -1 }
                    )
                },
            contentScale = ContentScale.FillBounds
        )
    }
}
