/*
 * Builds the film applicator screen. It collects avatars, watermarks, a frame, a strip and an
 * optional face sticker, sets per-layer parameters, runs generation and then saves, shares or
 * exports the results. All lasting data lives in FilmApplicatorViewModel's state flow; the screen
 * reads it and calls view model methods, keeping only dialog visibility, pending actions and busy
 * flags as local Compose state. Every image import records its target in pickingSlot before a
 * picker or library dialog opens, and deliverImages later routes the returned uris by that slot.
 * Generation may pass through a pre-check prompt and a face-match-mode dialog, both driven by
 * MutableState holders that helper functions set and clear.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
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
import export.ExportMode
import export.ExportOptionsConfig
import export.SourceFileOptions
import export.ZipExportRequest
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import theme.AccentColor
import theme.TextColorDefaults
import theme.TitleTextColor

/** Where an image picked through the import dialog goes; avatars and watermarks take several at once. */
private enum class FilmImageSlot(val label: String, val multiple: Boolean) {
    /**
     * multiple decides which pickers open: true uses the multi-select file and media pickers and
     * the multi-file library callback. For the false slots, FRAME and STRIP, deliverImages keeps
     * only the first uri. label fills the import dialog title as 添加<label>.
     */
    AVATAR("头像", true),
    WATERMARK("水印", true),
    FRAME("边框", false),
    STRIP("竖条贴纸", false),
}

/**
 * The film applicator (贴膜机): each avatar is combined with the frame, the watermarks and the
 * vertical strip into results, all set up in one scrolling column. onOpenModelManager leads to the
 * model management where the face protection model is prepared.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class)
@Composable
fun FilmApplicatorScreen(
    onBack: () -> Unit,
    vm: FilmApplicatorViewModel = viewModel(),
    onOpenModelManager: () -> Unit = {},
) {
    // The State object is kept beside the delegated value because saveToResourceLibrary receives
    // the State itself rather than a snapshot taken at composition.
    val stateHolder = vm.state.collectAsState()
    val state by stateHolder
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val pageScrollState = rememberScrollState()
    // The holders made with mutableStateOf but without by are passed as objects to helper
    // composables and suspend functions, which set them directly. The by-delegated variables are
    // only changed inside this function.
    val showExitConfirmDialog = remember { mutableStateOf(false) }
    val showGenerateReviewPrompt = remember { mutableStateOf(false) }
    // A non-null value both shows the face-match dialog and holds the action waiting for the
    // chosen mode.
    val pendingFaceMatchAction = remember { mutableStateOf<((FilmFaceMatchMode) -> Unit)?>(null) }
    var importSlot by remember { mutableStateOf<FilmImageSlot?>(null) }
    var librarySlot by remember { mutableStateOf<FilmImageSlot?>(null) }
    // The picker result arrives later than the launch, so pickingSlot is set just before each
    // launch and read when deliverImages runs. It defaults to AVATAR.
    var pickingSlot by remember { mutableStateOf(FilmImageSlot.AVATAR) }
    var showWmOverlaySettings by remember { mutableStateOf(false) }
    var showFaceStickerDialog by remember { mutableStateOf(false) }
    var showSourceImportDialog by remember { mutableStateOf(false) }
    var showResourceSourcePicker by remember { mutableStateOf(false) }
    var showSourceExportDialog by remember { mutableStateOf(false) }
    val sourceFileWorking = remember { mutableStateOf(false) }
    val pendingSourceLibraryFile = remember { mutableStateOf<SourceFileOptions?>(null) }
    val resourceFileWorking = remember { mutableStateOf(false) }
    val pendingResultLibraryFiles = remember { mutableStateOf<List<FilmResultFile>>(emptyList()) }
    val showSaveToResource = remember { mutableStateOf(false) }
    var zipRequest by remember { mutableStateOf<ZipExportRequest?>(null) }

    // True when any material or result file is loaded. It enables the clear-everything button at
    // the bottom.
    val hasContent = state.avatars.isNotEmpty() || state.wmImages.isNotEmpty() || state.frameBitmap != null ||
        state.stripBitmap != null || state.faceStickerImage != null || state.resultFiles.isNotEmpty()
    // Counts the avatars that needsFaceProtectionPrecheck still flags. A count above zero makes
    // the generate button show the pre-check prompt instead of generating, and the prompt text
    // shows the count.
    val pendingAvatarReviewCount = state.avatars.count { state.needsFaceProtectionPrecheck(it.id) }

    // Picked images go to the slot whose import was chosen last.
    val deliverImages: (List<Uri>) -> Unit = { uris ->
        if (uris.isNotEmpty()) {
            // An empty list, as from a cancelled picker, does nothing. FRAME and STRIP use only
            // the first uri even if several arrive.
            when (pickingSlot) {
                FilmImageSlot.AVATAR -> vm.addAvatars(context, uris)
                FilmImageSlot.WATERMARK -> vm.addWatermarks(context, uris)
                FilmImageSlot.FRAME -> vm.setFrame(context, uris.first())
                FilmImageSlot.STRIP -> vm.setStrip(context, uris.first())
            }
        }
    }
    // There are four launchers, multi and single for media and for documents. The single ones wrap
    // their nullable uri with listOfNotNull, so a cancelled pick becomes an empty list.
    val pickImagesFromMedia = rememberMultiImagePicker(deliverImages)
    val pickImageFromMedia = rememberImagePicker { uri -> deliverImages(listOfNotNull(uri)) }
    val pickImagesFromFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments(), deliverImages)
    val pickImageFromFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        deliverImages(listOfNotNull(uri))
    }
    // The device export runs through rememberPermissionGatedAction instead of being called
    // directly from the dialog.
    val exportSourceToDeviceWithPermission = rememberPermissionGatedAction { vm.exportSourceFileToDevice(context) }
    // Any type is accepted, so .xttmj files are not filtered out by MIME type.
    val pickConfigFromMedia = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) vm.importConfig(context, uri)
    }
    val pickConfigFromFiles = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) vm.importConfig(context, uri)
    }

    // Back, from the system or the top bar, asks before leaving.
    BackHandler { showExitConfirmDialog.value = true }

    // Coming back to the screen (for example from model management) looks for the face
    // protection model again while it is still missing.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The lifecycle observer is created once per lifecycleOwner. Reading latestState lets it see
    // the state at resume time rather than the state captured when the effect started.
    val latestState by rememberUpdatedState(state)
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            val s = latestState
            // Requiring !faceModelInitializing keeps a resume during an ongoing preparation from
            // starting a second one.
            if (event == Lifecycle.Event.ON_RESUME && s.faceProtect && !s.faceProtectionModelReady && !s.faceModelInitializing) {
                vm.prepareFaceModel(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect returns this object as its DisposableEffectResult, whose disposal runs when
        // lifecycleOwner changes or the screen leaves composition.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // showSnackbar suspends until the snackbar is gone, and only then is the error cleared, so a
    // message is shown once. If a different message arrives meanwhile, the key change cancels this
    // coroutine and the new message is shown.
    LaunchedEffect(state.errorMsg) {
        state.errorMsg?.let { snackbarHostState.showSnackbar(it); vm.clearError() }
    }
    LaunchedEffect(state.noticeMsg) {
        state.noticeMsg?.let { snackbarHostState.showSnackbar(it); vm.clearNotice() }
    }

    // Shown by both the system back handler and the top-bar arrow. Confirm leaves through onBack,
    // and dismiss only hides the dialog.
    if (showExitConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = { showExitConfirmDialog.value = false },
            title = FilmApplicatorScreenContents.exitDialogTitle,
            text = FilmApplicatorScreenContents.exitDialogText,
            confirmButton = { ExitConfirmDialogContent(onBack, showExitConfirmDialog) },
            dismissButton = { ExitConfirmDialogDismissable(showExitConfirmDialog) },
        )
    }

    // The button factories return composable lambdas, which the trailing () invokes inside the
    // dialog slots. The prompt text receives pendingAvatarReviewCount.
    if (showGenerateReviewPrompt.value) {
        AlertDialog(
            onDismissRequest = { showGenerateReviewPrompt.value = false },
            title = FilmApplicatorScreenContents.precheckPromptTitle,
            text = { PrecheckPromptText(pendingAvatarReviewCount)() },
            confirmButton = {
                GoToPrecheckButton(showGenerateReviewPrompt, vm, context, scope, pageScrollState, pendingFaceMatchAction)()
            },
            dismissButton = { ForceStartButton(vm, context, showGenerateReviewPrompt)() },
        )
    }

    // choose clears the pending action before running it. An action that stores a new pending
    // action therefore keeps it instead of having it wiped afterwards. RANGE is the confirm button
    // and PRECISE the dismiss button, while dismissing the dialog drops the action without running
    // it.
    pendingFaceMatchAction.value?.let { action ->
        val choose: (FilmFaceMatchMode) -> Unit = { mode ->
            pendingFaceMatchAction.value = null
            action(mode)
        }
        AlertDialog(
            onDismissRequest = { pendingFaceMatchAction.value = null },
            title = FilmApplicatorScreenContents.faceMatchDialogTitle,
            text = FilmApplicatorScreenContents.faceMatchDialogText,
            confirmButton = {
                Button(
                    onClick = { choose(FilmFaceMatchMode.RANGE) },
                    content = FilmApplicatorScreenContents.rangeModeButtonContent,
                )
            },
            dismissButton = {
                OutlinedButton(
                    onClick = { choose(FilmFaceMatchMode.PRECISE) },
                    content = FilmApplicatorScreenContents.preciseModeButtonContent,
                )
            },
        )
    }

    // Each option first clears importSlot so the dialog closes. The file and media options then
    // record the slot and launch a picker, and the library option hands the slot to librarySlot.
    importSlot?.let { slot ->
        SourceImportDialog(
            "添加${slot.label}",
            "从系统文件中选择图片",
            "从相册或媒体应用中选择图片",
            false,
            false,
            {
                importSlot = null
                pickingSlot = slot
                if (slot.multiple) pickImagesFromFiles.launch(arrayOf("image/*")) else pickImageFromFiles.launch(arrayOf("image/*"))
            },
            {
                importSlot = null
                pickingSlot = slot
                if (slot.multiple) pickImagesFromMedia() else pickImageFromMedia()
            },
            {
                importSlot = null
                // pickingSlot is not set here. The library dialog sets it itself when a file is
                // chosen.
                librarySlot = slot
            },
            { importSlot = null },
        )
    }

    librarySlot?.let { slot ->
        // A library file is wrapped as a file uri, so it goes through the same import as picker
        // results.
        LibraryFilePickerDialog(
            slot.multiple,
            "",
            { file ->
                librarySlot = null
                // pickingSlot must be set before deliverImages, which reads it to decide where the
                // uri goes.
                pickingSlot = slot
                deliverImages(listOf(Uri.fromFile(File(file.path))))
            },
            { files ->
                librarySlot = null
                pickingSlot = slot
                // Each picked library file becomes a file uri, in the order the dialog returns
                // them.
                deliverImages(files.map { Uri.fromFile(File(it.path)) })
            },
            { librarySlot = null },
        )
    }

    // The config import offers files, media or the library. The library option switches to the
    // single-file picker below.
    if (showSourceImportDialog) {
        SourceImportDialog(
            "导入 .xttmj 配置",
            "从系统文件中选择 .xttmj 配置文件",
            "从相册或媒体应用中选择文件",
            false,
            false,
            {
                showSourceImportDialog = false
                pickConfigFromFiles.launch("*/*")
            },
            {
                showSourceImportDialog = false
                pickConfigFromMedia.launch("*/*")
            },
            {
                showSourceImportDialog = false
                showResourceSourcePicker = true
            },
            { showSourceImportDialog = false },
        )
    }

    if (showResourceSourcePicker) {
        // Only one config file can be chosen, so the multi-file callback is null. The file goes to
        // importConfig as a file uri.
        LibraryFilePickerDialog(
            false,
            "",
            { file ->
                showResourceSourcePicker = false
                vm.importConfig(context, Uri.fromFile(File(file.path)))
            },
            null,
            { showResourceSourcePicker = false },
        )
    }

    // Closing the dialog first and then starting the export means the dialog is gone while the
    // export works.
    if (showSourceExportDialog) {
        Dialog(onDismissRequest = { showSourceExportDialog = false }) {
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp)) {
                FilmConfigExportDialogContent(
                    onExportToDevice = {
                        showSourceExportDialog = false
                        exportSourceToDeviceWithPermission()
                    },
                    onExportToLibrary = {
                        showSourceExportDialog = false
                        scope.launch {
                            // The export runs in the screen's coroutine scope, so it outlives the
                            // closed dialog. A successful build fills pendingSourceLibraryFile,
                            // which opens the save dialog below.
                            exportSourceLibraryFile(snackbarHostState, vm, sourceFileWorking, pendingSourceLibraryFile)
                        }
                    },
                    onDismiss = { showSourceExportDialog = false },
                )()
            }
        }
    }

    // The suggested name drops only the last extension, so a.b.xttmj becomes a.b. Both callbacks
    // clear the pending file, which closes the dialog.
    pendingSourceLibraryFile.value?.let { file ->
        SaveToLibraryDialog(
            null,
            null,
            listOf(file),
            null,
            file.fileName.substringBeforeLast('.'),
            { _: Int -> pendingSourceLibraryFile.value = null },
            { pendingSourceLibraryFile.value = null },
        )
    }

    // Offers the files held in pendingResultLibraryFiles under a default name of film_ plus the
    // current time in milliseconds. On success it closes and reports the saved count.
    if (showSaveToResource.value) {
        SaveToLibraryDialog(
            null,
            pendingResultLibraryFiles.value.map { it.file },
            null,
            "保存到资源库",
            "film_${System.currentTimeMillis()}",
            { count: Int ->
                showSaveToResource.value = false
                scope.launch { snackbarHostState.showSnackbar("已保存 $count 张到资源库") }
            },
            { showSaveToResource.value = false },
        )
    }

    // A non-null request shows the zip dialog. The request carries its own completion callback,
    // built in the export panel below.
    zipRequest?.let { request ->
        ZipExportDialog(request, { zipRequest = null })
    }

    if (showWmOverlaySettings) {
        Dialog(onDismissRequest = { showWmOverlaySettings = false }) {
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp)) {
                // WatermarkOverlaySettingsPanel returns a composable lambda, which the trailing ()
                // invokes. It gets the current overlay settings and the two view model setters.
                WatermarkOverlaySettingsPanel(
                    state.wmImages,
                    { showWmOverlaySettings = false },
                    state.wmOverlaySettings,
                    state.wmBlendMode,
                    state.wmOpacity,
                    vm::setWmOverlayBlendMode,
                    vm::setWmOverlayOpacity,
                )()
            }
        }
    }

    if (showFaceStickerDialog) {
        FaceStickerConfigurationDialog(state, vm, { showFaceStickerDialog = false })
    }

    // The review editor walks through the avatars in list order.
    state.reviewingAvatarId?.let { avatarId ->
        val index = state.avatars.indexOfFirst { it.id == avatarId }
        // If the reviewed avatar was removed, indexFirst gives -1 and no editor is shown. index -
        // 1 and index + 1 are only reachable while hasPrevious or hasNext is true. For three
        // avatars at index 2, hasNext is false because lastIndex is 2.
        if (index >= 0) {
            AvatarFaceReviewFullScreenDialog(
                avatar = state.avatars[index],
                review = state.avatarFaceReviews[avatarId],
                manualPoints = state.avatarManualFacePoints[avatarId].orEmpty(),
                onDismiss = AvatarFaceReviewCloser(vm),
                onConfirm = { vm.confirmAvatarFaceReview(avatarId) },
                onMarkNoFace = { vm.markAvatarNoFace(avatarId) },
                onRedetect = { vm.redetectAvatarFace(context, avatarId) },
                onCommitStroke = { points -> vm.commitManualFaceStroke(context, avatarId, points) },
                onUndoManual = { vm.undoManualFaceStroke(context, avatarId) },
                onClearManual = { vm.clearManualFacePoints(context, avatarId) },
                onPrevious = { vm.openAvatarFaceReview(context, state.avatars[index - 1].id) },
                onNext = { vm.openAvatarFaceReview(context, state.avatars[index + 1].id) },
                hasPrevious = index > 0,
                hasNext = index < state.avatars.lastIndex,
            )
        }
    }

    // Full-screen result pager; the page that was opened shows the full picture once it is loaded.
    if (state.previewIndex in state.resultThumbnails.indices) {
        // Only the opened page swaps in previewFullBitmap. While that bitmap is still null, the
        // page keeps its thumbnail.
        val entries = state.resultThumbnails.mapIndexed { index, thumbnail ->
            if (index == state.previewIndex) state.previewFullBitmap ?: thumbnail else thumbnail
        }
        // Closing sets the preview index to -1, which falls outside resultThumbnails.indices and
        // removes the pager.
        ResultPreviewPager(entries, state.previewIndex, { PreviewIndexSetter(vm)(-1) })
    }

    AppSurface {
        Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState) },
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(pageScrollState)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The top-bar arrow opens the same confirm dialog as the system back handler
                    // rather than calling onBack.
                    IconButton(onClick = { showExitConfirmDialog.value = true }) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
                    }
                    Text("贴膜机", color = TitleTextColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                }

                // ─── Config ───
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = { showSourceImportDialog = true },
                        modifier = Modifier.weight(1f),
                        content = FilmApplicatorScreenContents.importConfigButtonContent,
                    )
                    // Disabled while sourceFileWorking is true, which exportSourceLibraryFile
                    // holds for the duration of its build.
                    Button(
                        onClick = { showSourceExportDialog = true },
                        modifier = Modifier.weight(1f),
                        enabled = !sourceFileWorking.value,
                        content = FilmApplicatorScreenContents.exportConfigButtonContent,
                    )
                }
                // One linear bar covers view model loading and both local file jobs.
                if (state.loading || sourceFileWorking.value || resourceFileWorking.value) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }

                // ─── Avatars ───
                SectionLabel("头像（${state.avatars.size}）")
                // Tapping a tile opens the face review only while faceProtect is on. Otherwise
                // onOpen is null and the tiles are not clickable.
                ImageTileRow(
                    images = state.avatars,
                    name = "头像",
                    onRemove = vm::removeAvatar,
                    onOpen = if (state.faceProtect) { id -> vm.openAvatarFaceReview(context, id) } else null,
                    overlay = { avatar ->
                        if (state.faceProtect) {
                            // The badge sits inside the tile box, at bottom-left, under the remove
                            // button drawn later.
                            AvatarFaceReviewBadge(state.avatarFaceReviews[avatar.id], Modifier.align(Alignment.BottomStart).padding(4.dp))
                        }
                    },
                    footer = { index, avatar ->
                        // Under each avatar: recheck it, or open its review.
                        if (state.faceProtect) {
                            Spacer(Modifier.height(4.dp))
                            // The chip is disabled only while this avatar's review reports
                            // loading. A missing review counts as not loading because the check is
                            // != true. Its label counts from one.
                            SideActionChip("重检 ${index + 1}", enabled = state.avatarFaceReviews[avatar.id]?.loading != true) {
                                vm.redetectAvatarFace(context, avatar.id)
                            }
                            Spacer(Modifier.height(4.dp))
                            SideMiniChip("看") { vm.openAvatarFaceReview(context, avatar.id) }
                        }
                    },
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Adding avatars is blocked during processing. Clearing also needs at least
                    // one avatar.
                    OutlinedButton(
                        onClick = { importSlot = FilmImageSlot.AVATAR },
                        enabled = !state.processing,
                        content = FilmApplicatorScreenContents.addAvatarsButtonContent,
                    )
                    TextButton(
                        onClick = vm::clearAvatars,
                        enabled = state.avatars.isNotEmpty() && !state.processing,
                        content = FilmApplicatorScreenContents.clearAvatarsButtonContent,
                    )
                }

                // ─── Watermarks ───
                SectionLabel("水印（${state.wmImages.size}）")
                // Watermark tiles have no tap action, only removal.
                ImageTileRow(images = state.wmImages, name = "水印", onRemove = vm::removeWatermark, onOpen = null)
                OutlinedButton(
                    onClick = { importSlot = FilmImageSlot.WATERMARK },
                    enabled = !state.processing,
                    content = FilmApplicatorScreenContents.addWatermarksButtonContent,
                )
                SwitchRow("多水印叠加", state.wmOverlay, vm::setWmOverlay)
                // The overlay settings button appears only with overlay switched on and is
                // disabled until a watermark exists.
                if (state.wmOverlay) {
                    OutlinedButton(
                        onClick = { showWmOverlaySettings = true },
                        enabled = state.wmImages.isNotEmpty(),
                        content = FilmApplicatorScreenContents.overlaySettingsButtonContent,
                    )
                }

                // ─── Frame and strip ───
                SingleImageSection(
                    title = "边框",
                    bitmap = state.frameBitmap,
                    onPick = { importSlot = FilmImageSlot.FRAME },
                    onClear = vm::clearFrame,
                )
                // Frame and strip both open the import dialog with single-image slots, so only one
                // image is taken.
                SingleImageSection(
                    title = "竖条贴纸",
                    bitmap = state.stripBitmap,
                    onPick = { importSlot = FilmImageSlot.STRIP },
                    onClear = vm::clearStrip,
                )
                // FaceStickerButtonContent switches the button between a choose label and a
                // thumbnail with preview label.
                OutlinedButton(onClick = { showFaceStickerDialog = true }, modifier = Modifier.fillMaxWidth()) {
                    FaceStickerButtonContent(state)
                }

                // ─── Layers ───
                SectionLabel("头像参数")
                BlendModeRow("头像混合模式", state.avatarBlendMode, vm::setAvatarBlendMode)
                Text("头像模糊", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
                // A new setter object is created on each composition and used by every blur chip.
                val setAvatarBlurMode = AvatarBlurModeSetter(vm)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilmAvatarBlurMode.entries.forEach { mode ->
                        FilterChip(state.avatarBlurMode == mode, { setAvatarBlurMode(mode) }, { Text(mode.label) })
                    }
                }
                // The radius slider (1 to 100) is hidden for NONE, and grain strength (0 to 300 %)
                // only appears for FROSTED_GLASS.
                if (state.avatarBlurMode != FilmAvatarBlurMode.NONE) {
                    LabeledSlider("模糊半径", state.avatarBlurRadius, 1, 100, "", vm::setAvatarBlurRadius)
                }
                if (state.avatarBlurMode == FilmAvatarBlurMode.FROSTED_GLASS) {
                    LabeledSlider("颗粒强度", state.avatarGrainStrength, 0, 300, "%", vm::setAvatarGrainStrength)
                }
                // Scale is a percentage from 10 to 300, while offsets are in pixels from -500 to
                // 500. The watermark and strip groups below use the same ranges.
                LabeledSlider("头像缩放", state.avatarScale, 10, 300, "%", vm::setAvatarScale)
                LabeledSlider("头像水平偏移", state.avatarOffsetX, -500, 500, "px", vm::setAvatarOffsetX)
                LabeledSlider("头像垂直偏移", state.avatarOffsetY, -500, 500, "px", vm::setAvatarOffsetY)

                SectionLabel("水印参数")
                BlendModeRow("水印混合模式", state.wmBlendMode, vm::setWmBlendMode)
                LabeledSlider("水印透明度", state.wmOpacity, 0, 100, "%", vm::setWmOpacity)
                LabeledSlider("水印缩放", state.wmScale, 10, 300, "%", vm::setWmScale)
                LabeledSlider("水印水平偏移", state.wmOffsetX, -500, 500, "px", vm::setWmOffsetX)
                LabeledSlider("水印垂直偏移", state.wmOffsetY, -500, 500, "px", vm::setWmOffsetY)

                SectionLabel("竖条参数")
                BlendModeRow("竖条混合模式", state.stripBlendMode, vm::setStripBlendMode)
                LabeledSlider("竖条透明度", state.stripOpacity, 0, 100, "%", vm::setStripOpacity)
                LabeledSlider("竖条缩放", state.stripScale, 10, 300, "%", vm::setStripScale)
                LabeledSlider("竖条水平偏移", state.stripOffsetX, -500, 500, "px", vm::setStripOffsetX)
                LabeledSlider("竖条垂直偏移", state.stripOffsetY, -500, 500, "px", vm::setStripOffsetY)
                // The strip blur starts at 0, unlike the avatar blur radius, which starts at 1.
                LabeledSlider("竖条模糊半径", state.stripBlurRadius, 0, 100, "", vm::setStripBlurRadius)

                // ─── Face protection ───
                SectionLabel("人脸保护")
                SwitchRow("人脸保护", state.faceProtect, vm::setFaceProtect)
                if (state.faceProtect) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FilmFaceMatchMode.entries.forEach { mode ->
                            FilterChip(state.faceMatchMode == mode, { vm.setFaceMatchMode(mode) }, { Text(mode.label) })
                        }
                    }
                    // The description follows the selected match mode. The same mode is also set
                    // by the face-match dialog when checking all.
                    Text(state.faceMatchMode.desc, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    LabeledSlider("保护边距", state.faceMargin, 0, 100, "%", vm::setFaceMargin)
                    LabeledSlider("羽化范围", state.faceFeather, 0, 100, "px", vm::setFaceFeather)
                    LabeledSlider("羽化强度", state.faceFeatherStrength, 0, 100, "%", vm::setFaceFeatherStrength)
                    if (state.faceDetectStatus.isNotBlank()) {
                        Text(state.faceDetectStatus, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    // Shown only while the model is not ready. Returning from the model manager
                    // triggers the ON_RESUME check above.
                    if (!state.faceProtectionModelReady) {
                        OutlinedButton(
                            onClick = onOpenModelManager,
                            enabled = !state.faceModelInitializing,
                            content = FilmApplicatorScreenContents.modelManagerButtonContent,
                        )
                    }
                    if (state.avatars.isNotEmpty()) {
                        // The toolbar is only composed with at least one avatar. Its view-first
                        // button calls avatars.first(), which throws NoSuchElementException on an
                        // empty list.
                        PrecheckToolbar(
                            state = state,
                            onCheckAll = {
                                runWithFaceMatchMode(pendingFaceMatchAction) { mode ->
                                    vm.setFaceMatchMode(mode)
                                    // Check-all runs only after a mode is picked in the face-match
                                    // dialog. The mode is stored, detection runs for all avatars
                                    // with false, and the page scrolls to the top. Recheck-failed
                                    // below passes true and skips the dialog.
                                    vm.detectAllAvatarFaceReviews(context, false)
                                    scope.launch { scrollPageToTop(pageScrollState) }
                                }
                            },
                            onRecheckFailed = {
                                vm.detectAllAvatarFaceReviews(context, true)
                                scope.launch { animatePageToStart(pageScrollState) }
                            },
                            onOpen = { id -> vm.openAvatarFaceReview(context, id) },
                            onRecheckAndOpen = { id ->
                                vm.redetectAvatarFace(context, id)
                                vm.openAvatarFaceReview(context, id)
                            },
                        )
                    }
                }

                // ─── Generate ───
                SectionLabel("生成")
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilmGenerationMode.entries.forEach { mode ->
                        FilterChip(state.generationMode == mode, { vm.setGenerationMode(mode) }, { Text(mode.label) })
                    }
                }
                // Generation and export descriptions come from the selected enum entry's desc.
                Text(state.generationMode.desc, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // Results are stored in this format as they are generated.
                Text("导出格式", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilmExportFormat.entries.forEach { format ->
                        FilterChip(state.exportFormat == format, { vm.setExportFormat(format) }, { Text(format.label) })
                    }
                }
                Text(state.exportFormat.desc, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // PNG hides the quality slider. The other formats get quality from 50 to 100.
                if (state.exportFormat != FilmExportFormat.PNG) {
                    LabeledSlider("导出质量", state.exportQuality, 50, 100, "", vm::setExportQuality)
                }
                // Generation needs at least one avatar and no ongoing processing or loading.
                Button(
                    onClick = {
                        // Avatars still without face protection data are offered a pre-check first.
                        if (pendingAvatarReviewCount > 0) showGenerateReviewPrompt.value = true else vm.generate(context)
                    },
                    enabled = !state.processing && !state.loading && state.avatars.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                    content = FilmApplicatorScreenContents.generateButtonContent,
                )
                if (state.processing) {
                    // The bar becomes determinate only with a positive total, avoiding division by
                    // zero. Three of twelve shows 0.25.
                    if (state.progressTotal > 0) {
                        LinearProgressIndicator(
                            progress = { state.progressCurrent.toFloat() / state.progressTotal },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    // trim removes the leading space when progressPhase is empty, turning " 3/12"
                    // into "3/12".
                    Text(
                        "${state.progressPhase} ${state.progressCurrent}/${state.progressTotal}".trim(),
                        color = AccentColor,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // ─── Results ───
                if (state.resultThumbnails.isNotEmpty()) {
                    SectionLabel("生成结果（${state.resultThumbnails.size}）")
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The count and cancel button appear only while something is selected.
                        // Select-all is always offered.
                        if (state.selectedIndices.isNotEmpty()) {
                            Text("已选 ${state.selectedIndices.size}", style = MaterialTheme.typography.bodySmall)
                            OutlinedButton(
                                onClick = vm::clearResultSelection,
                                contentPadding = CompactButtonPadding,
                                content = FilmApplicatorScreenContents.cancelSelectionButtonContent,
                            )
                        }
                        OutlinedButton(
                            onClick = vm::selectAllResults,
                            contentPadding = CompactButtonPadding,
                            content = FilmApplicatorScreenContents.selectAllButtonContent,
                        )
                        TextButton(
                            onClick = { vm.clearResults(context) },
                            enabled = !state.processing,
                            content = FilmApplicatorScreenContents.clearResultsButtonContent,
                        )
                    }
                    val showPreview = PreviewIndexSetter(vm)
                    // A tap opens the full-screen preview at that index. A long press or the
                    // checkbox toggles selection, and a selected tile gets an accent border.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        state.resultThumbnails.forEachIndexed { index, thumbnail ->
                            val selected = index in state.selectedIndices
                            Box(
                                modifier = Modifier
                                    .size(88.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .border(2.dp, if (selected) AccentColor else Color.Transparent, RoundedCornerShape(10.dp))
                                    .combinedClickable(
                                        onClick = { showPreview(index) },
                                        onLongClick = { vm.toggleResultSelection(index) },
                                    ),
                            ) {
                                Image(
                                    thumbnail.asImageBitmap(),
                                    contentDescription = "结果 ${index + 1}",
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop,
                                )
                                Checkbox(
                                    checked = selected,
                                    onCheckedChange = { vm.toggleResultSelection(index) },
                                    modifier = Modifier.align(Alignment.TopEnd).size(28.dp),
                                )
                            }
                        }
                    }

                    // ─── Export ───
                    ExportOptionsPanel(
                        ExportOptionsConfig(
                            state.exportMode,
                            state.exportPrefix,
                            ExportPrefixSetter(vm),
                            "film_applicator",
                            state.saved,
                            state.resultFiles.isNotEmpty() && !state.processing,
                            if (state.saved) "已保存" else "保存结果",
                            if (state.saved) "已保存 ZIP" else "导出结果 ZIP",
                            "分享图片",
                            "分享压缩包",
                            { mode -> ExportModeSetter(vm)(ExportMode.valueOf(mode)) },
                            { vm.save(context) },
                            { request ->
                                zipRequest = ZipExportRequest(request.defaultName, state.exportPrefix) { result ->
                                    vm.setExportPrefix(result.exportPrefix)
                                    // The prefix edited in the zip dialog is stored first, and
                                    // then the zip is saved under the dialog's file name.
                                    vm.save(context, result.fileName)
                                }
                            },
                            { vm.share(context) },
                            { defaultName ->
                                zipRequest = ZipExportRequest(defaultName, state.exportPrefix) { result ->
                                    vm.setExportPrefix(result.exportPrefix)
                                    // Same order as saving: the prefix is stored, and then the zip
                                    // is shared under the chosen name.
                                    vm.shareAsZip(context, result.fileName)
                                }
                            },
                        ),
                        null,
                    )
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                // The suspend helper gets the busy flag and the library-dialog
                                // holders, and it runs in the screen scope.
                                saveToResourceLibrary(
                                    snackbarHostState,
                                    resourceFileWorking,
                                    stateHolder,
                                    context,
                                    pendingResultLibraryFiles,
                                    showSaveToResource,
                                )
                            }
                        },
                        enabled = state.resultFiles.isNotEmpty() && !state.processing && !resourceFileWorking.value,
                        content = FilmApplicatorScreenContents.saveToLibraryButtonContent,
                    )
                }

                ClearContentButtonContent(hasContent, vm, context, state)
                // This spinner shows only for the two local file jobs. The view model's loading
                // flag only drives the linear bar near the top.
                if (sourceFileWorking.value || resourceFileWorking.value) {
                    CircularProgressIndicator()
                }
            }
        }
    }
}

/**
 * Stores the action, which opens the face-match-mode dialog; the dialog hands the chosen mode to
 * it.
 */
internal fun runWithFaceMatchMode(
    pendingFaceMatchAction: MutableState<((FilmFaceMatchMode) -> Unit)?>,
    action: (FilmFaceMatchMode) -> Unit,
) {
    // The action is not run here. Storing it makes the face-match dialog appear, and that dialog
    // runs it with the chosen mode.
    pendingFaceMatchAction.value = action
}

/**
 * Shared by the result toolbar and pre-check buttons to keep them short enough for one row.
 */
private val CompactButtonPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)

@Composable
private fun SectionLabel(text: String) {
    Text(text, color = AccentColor, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun SwitchRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles, label included.
    Row(modifier = Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(text, modifier = Modifier.weight(1f))
        // A null callback makes the switch display-only, so each tap reaches the row's toggleable
        // once.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * One chip per entry of BLEND_MODE_OPTIONS in a horizontally scrolling row; the current mode is
 * filled with the accent colour.
 */
@Composable
internal fun BlendModeRow(label: String, current: String, onSelect: (String) -> Unit) {
    // Selection compares the raw value string. A current value matching no option highlights no
    // chip.
    Column {
        Text(label, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
        Spacer(modifier = Modifier.height(4.dp))
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            BLEND_MODE_OPTIONS.forEach { option ->
                val selected = current == option.value
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (selected) AccentColor else Color.Transparent)
                        .border(1.dp, if (selected) AccentColor else MaterialTheme.colorScheme.outline, RoundedCornerShape(10.dp))
                        .clickable { onSelect(option.value) }
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                ) {
                    Text(option.label, fontSize = 11.sp, color = if (selected) Color.White else MaterialTheme.colorScheme.onSurface)
                }
            }
        }
    }
}

/**
 * The imported images as 80 dp tiles, each with a × that removes it. Tiles are named "<name> N" and
 * their × "删除<name> N", counting from one. A tap opens the image through onOpen when given.
 */
@Composable
private fun ImageTileRow(
    images: List<FilmImage>,
    name: String,
    onRemove: (String) -> Unit,
    onOpen: ((String) -> Unit)?,
    overlay: @Composable BoxScope.(FilmImage) -> Unit = {},
    footer: @Composable ColumnScope.(Int, FilmImage) -> Unit = { _, _ -> },
) {
    // With no images, only a placeholder line is shown and the function returns before the
    // scrolling row.
    if (images.isEmpty()) {
        Text("还没有$name", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        return
    }
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        images.forEachIndexed { index, image ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    modifier = Modifier
                        .size(80.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .then(if (onOpen != null) Modifier.clickable { onOpen(image.id) } else Modifier),
                ) {
                    Image(
                        image.thumbnail.asImageBitmap(),
                        contentDescription = "$name ${index + 1}",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                    // The overlay is drawn above the image but before the remove button, so the ×
                    // stays on top.
                    overlay(image)
                    // The modifier order makes the tap area the full 24 dp, because clickable
                    // comes before padding. The visible dark circle is 24 − 2 × 2 = 20 dp.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .size(24.dp)
                            .clickable { onRemove(image.id) }
                            .padding(2.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(Color.Black.copy(alpha = 0.42f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Default.Close, contentDescription = "删除$name ${index + 1}", tint = Color.White, modifier = Modifier.size(14.dp))
                    }
                }
                // The footer receives the zero-based index, which callers show plus one.
                footer(index, image)
            }
        }
    }
}

/** A frame or strip: its picture when set, with buttons to choose it and to clear it. */
@Composable
private fun SingleImageSection(title: String, bitmap: android.graphics.Bitmap?, onPick: () -> Unit, onClear: () -> Unit) {
    SectionLabel(title)
    // The clear button is disabled when no bitmap is set. The pick button is always enabled.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        bitmap?.let {
            Image(
                it.asImageBitmap(),
                contentDescription = title,
                modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Fit,
            )
        }
        OutlinedButton(onClick = onPick) { Text("选择$title") }
        TextButton(onClick = onClear, enabled = bitmap != null) { Text("清除$title") }
    }
}

/**
 * The pre-check buttons: check all, recheck the failed ones, and open the review of the first
 * avatar, the first failed one, the first not yet checked, or recheck and open the first failed.
 */
@Composable
private fun PrecheckToolbar(
    state: FilmApplicatorState,
    onCheckAll: () -> Unit,
    onRecheckFailed: () -> Unit,
    onOpen: (String) -> Unit,
    onRecheckAndOpen: (String) -> Unit,
) {
    // firstFailed and firstUnchecked follow list order. busy is true during processing or while
    // any review is loading.
    val firstFailed = state.avatars.firstOrNull { state.avatarFaceReviews[it.id]?.status == FaceReviewStatus.FAILED }
    val firstUnchecked = state.avatars.firstOrNull { state.needsFaceProtectionPrecheck(it.id) }
    val busy = state.processing || state.avatarFaceReviews.values.any { it.loading }
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Button(onClick = onCheckAll, enabled = !busy, contentPadding = CompactButtonPadding, content = FilmApplicatorScreenContents.checkAllButtonContent)
        OutlinedButton(
            onClick = onRecheckFailed,
            enabled = !busy && firstFailed != null,
            contentPadding = CompactButtonPadding,
            content = FilmApplicatorScreenContents.recheckFailedButtonContent,
        )
        // Viewing the first avatar is not gated by busy. It relies on the caller showing this
        // toolbar only with avatars present.
        Button(
            onClick = { onOpen(state.avatars.first().id) },
            contentPadding = CompactButtonPadding,
            content = FilmApplicatorScreenContents.viewFirstButtonContent,
        )
        // The two view buttons depend only on a match existing. The buttons that start detection
        // also require !busy.
        OutlinedButton(
            onClick = { firstFailed?.let { onOpen(it.id) } },
            enabled = firstFailed != null,
            contentPadding = CompactButtonPadding,
            content = FilmApplicatorScreenContents.firstFailedButtonContent,
        )
        OutlinedButton(
            onClick = { firstUnchecked?.let { onOpen(it.id) } },
            enabled = firstUnchecked != null,
            contentPadding = CompactButtonPadding,
            content = FilmApplicatorScreenContents.firstUncheckedButtonContent,
        )
        OutlinedButton(
            onClick = { firstFailed?.let { onRecheckAndOpen(it.id) } },
            enabled = !busy && firstFailed != null,
            contentPadding = CompactButtonPadding,
            content = FilmApplicatorScreenContents.recheckAndViewButtonContent,
        )
    }
}

/**
 * A function object that forwards each chosen blur mode unchanged to setAvatarBlurMode.
 */
private class AvatarBlurModeSetter(private val viewModel: FilmApplicatorViewModel) : (FilmAvatarBlurMode) -> Unit {
    override fun invoke(blurMode: FilmAvatarBlurMode) {
        viewModel.setAvatarBlurMode(blurMode)
    }
}

/**
 * Function object that closes the avatar face review through the view model.
 */
private class AvatarFaceReviewCloser(
    private val viewModel: FilmApplicatorViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.closeAvatarFaceReview()
    }
}

/**
 * Function object that forwards the chosen export mode to the view model.
 */
private class ExportModeSetter(
    private val viewModel: FilmApplicatorViewModel
) : (ExportMode) -> Unit {
    override fun invoke(mode: ExportMode) {
        viewModel.setExportMode(mode)
    }
}

/**
 * Function object that forwards the export prefix text to the view model.
 */
private class ExportPrefixSetter(
    private val viewModel: FilmApplicatorViewModel
) : (String) -> Unit {
    override fun invoke(prefix: String) {
        viewModel.setExportPrefix(prefix)
    }
}

/**
 * Function object that forwards a preview index straight to the view model.
 */
private class PreviewIndexSetter(
    private val viewModel: FilmApplicatorViewModel
) : (Int) -> Unit {
    /**
     * The screen passes -1 through this setter to close the pager.
     */
    override fun invoke(index: Int) {
        viewModel.setPreviewIndex(index)
    }
}

@Composable
private fun ClearContentButtonContent(hasContent: Boolean, model: FilmApplicatorViewModel, context: Context, state: FilmApplicatorState) {
    // Disabled when nothing is loaded or while state.processing is true.
    TextButton(
        onClick = { model.clearLoadedContent(context) },
        enabled = hasContent && !state.processing,
    ) {
        Text("清空当前素材与结果")
    }
}

@Composable
private fun ExitConfirmDialogContent(
    onBack: () -> Unit,
    showExitConfirmDialog: MutableState<Boolean>
) {
    // The click lambda is remembered per onBack, so a new onBack gives a new lambda. The
    // MutableState it captures comes from remember in the screen and stays the same object.
    Button(
        onClick = remember(onBack) { { dismissExitDialogAndBack(onBack, showExitConfirmDialog) } },
        colors = ButtonDefaults.buttonColors(containerColor = TextColorDefaults.confirmButtonColor())
    ) {
        Text(text = "确认退出")
    }
}

private fun dismissExitDialogAndBack(onBack: () -> Unit, showExitConfirmDialog: MutableState<Boolean>) {
    // The dialog is hidden before onBack runs, so it is closed when navigating away.
    showExitConfirmDialog.value = false
    onBack()
}

@Composable
private fun ExitConfirmDialogDismissable(
    showExitConfirmDialog: MutableState<Boolean>
) {
    // Remembered without keys. It captures the MutableState, which stays the same object for the
    // screen's lifetime.
    OutlinedButton(
        onClick = remember { { dismissExitDialog(showExitConfirmDialog) } },
        content = FilmApplicatorScreenContents.exitCancelButtonContent
    )
}

/**
 * Only hides the dialog; no back navigation happens here.
 */
private fun dismissExitDialog(showExitConfirmDialog: MutableState<Boolean>) {
    showExitConfirmDialog.value = false
}

@Composable
private fun FaceStickerButtonContent(state: FilmApplicatorState) {
    // The 40 dp cropped thumbnail and its 8 dp gap appear only once a sticker is chosen; the label
    // switches on the same null check.
    state.faceStickerImage?.let { img ->
        Image(
            bitmap = img.thumbnail.asImageBitmap(),
            contentDescription = "脸贴素材",
            modifier = Modifier.size(40.dp),
            contentScale = ContentScale.Crop,
        )
        // The spacer sits inside the let, so the label needs no leading gap when no sticker is
        // set.
        Spacer(Modifier.width(8.dp))
    }
    Text(
        if (state.faceStickerImage == null) {
            "脸贴（可选，选择一张并配置）"
        } else {
            "脸贴：预览与配置"
        }
    )
}

private suspend fun exportSourceLibraryFile(
    snackbarHostState: SnackbarHostState,
    vm: FilmApplicatorViewModel,
    sourceFileWorking: MutableState<Boolean>,
    pendingSourceLibraryFile: MutableState<SourceFileOptions?>,
) {
    // Set before the work and cleared in finally, so the busy flag resets on success and failure
    // alike.
    sourceFileWorking.value = true
    try {
        // Building runs on Dispatchers.Default; any Exception shows a snackbar and leaves the
        // pending file unchanged.
        val export = withContext(Dispatchers.Default) {
            vm.buildSourceExport()
        }
        // A non-null value opens the save-to-library dialog in the screen, with this file as its
        // only entry.
        pendingSourceLibraryFile.value =
            SourceFileOptions(
                fileName = export.fileName,
                bytes = export.bytes,
                mimeType = export.mimeType,
            )
    } catch (e: Exception) {
        // The message includes the exception's message text, which may be null and then appears as
        // the word null.
        snackbarHostState.showSnackbar("导出贴膜机配置失败: ${e.message}")
    } finally {
        sourceFileWorking.value = false
    }
}

/** A result file under the name and MIME type it is exported with. */
private data class NamedFile(val file: File, val displayName: String, val mimeType: String)

/**
 * 导出前准备：按顺序命名为 film_N.ext；rawArgb 结果先导出为临时图片文件。
 */
private suspend fun prepareNamedFiles(filesToSave: List<FilmResultFile>, context: Context): List<NamedFile> {
    /**
     * Names are positional and restart at one on each call. The second result in the list, a PNG,
     * becomes film_2.png whatever its stored name.
     */
    return filesToSave.mapIndexed { i, f ->
        val displayName = "film_${i + 1}.${f.format.ext}"
        // rawArgb results are written to a temporary image first; others reuse their file.
        val src = if (f.rawArgb) {
            FilmApplicatorResultStore.exportToTempImageFile(context, f, displayName)
        } else {
            f.file
        }
        // The when expression covers all three formats. A new FilmExportFormat entry would stop
        // this from compiling until it is mapped.
        val mime = when (f.format) {
            FilmExportFormat.PNG -> "image/png"
            FilmExportFormat.JPEG -> "image/jpeg"
            FilmExportFormat.WEBP -> "image/webp"
        }
        NamedFile(file = src, displayName = displayName, mimeType = mime)
    }
}

/** 将页面平滑滚动回顶部 */
private suspend fun scrollPageToTop(pageScrollState: ScrollState) {
    // Suspends until the scroll animation ends or is cancelled.
    pageScrollState.animateScrollTo(0)
}

/**
 * Animates the page scroll back to the top, offset zero.
 */
private suspend fun animatePageToStart(pageScrollState: ScrollState) {
    // Suspends until the animation ends or the calling coroutine is cancelled.
    pageScrollState.animateScrollTo(0)
}

/**
 * The library stores image files, so each result is handed over as the file prepareNamedFiles
 * gives it: raw ARGB results are first written out in their export format, and the returned copies
 * point at those files.
 */
internal suspend fun saveResultFilesToLibrary(files: List<FilmResultFile>, context: Context): List<FilmResultFile> =
    prepareNamedFiles(files, context).zip(files) { named, result ->
        result.copy(file = named.file, rawArgb = false, storedFormat = result.format)
    }
