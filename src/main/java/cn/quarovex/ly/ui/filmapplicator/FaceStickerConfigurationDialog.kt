/*
 * Builds the full-screen face sticker configuration dialog and its body. The top-level composable
 * owns all edit state and passes it down to FaceStickerConfigurationDialogContent, which lays out
 * the header, notices, face chips and the editor box. That state covers a working StickerDraft of
 * global settings, per-face overrides and content bounds, plus the chosen image, undo and redo
 * stacks, and preview and view flags. Edits made through checkpoint and changeSettings only change
 * that draft until the apply button hands it to applyFaceStickerConfiguration. A preview of the
 * first avatar is rebuilt on a background dispatcher whenever that avatar or face protection
 * changes, and each bitmap it replaces goes back to the view model for release.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.content.Context
import android.graphics.RectF
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import components.rememberImagePicker
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The face sticker (脸贴) dialog: a sticker image, its settings for all faces or per face, its
 * content bounds, previewed on the first avatar. Nothing reaches the view model before "应用".
 */
@Composable
fun FaceStickerConfigurationDialog(state: FilmApplicatorState, vm: FilmApplicatorViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val first = state.avatars.firstOrNull()
    val loadingImage = remember { mutableStateOf(false) }
    // Starts from the view model's current sticker image; later picks update this local state, not
    // the view model's copy.
    val imageState = remember { mutableStateOf(state.faceStickerImage) }
    // remember without keys means later changes to state do not reset the draft while the dialog
    // stays open; undo and redo hold whole copies of it.
    val draft = remember {
        mutableStateOf(StickerDraft(state.faceStickerSettings, state.faceStickerOverrides, state.faceStickerContentBounds))
    }
    val error = remember { mutableStateOf<String?>(null) }
    val onlyThisFace = remember { mutableStateOf(false) }
    // Index into the placements of the previewed avatar; the cycle button wraps it modulo the
    // placement count.
    val selectedFace = remember { mutableStateOf(0) }
    val preview = remember { mutableStateOf<FilmFaceStickerPreview?>(null) }
    val loadingPreview = remember { mutableStateOf(false) }
    val largePreview = remember { mutableStateOf(false) }
    val navigate = remember { mutableStateOf(false) }
    val showRange = remember { mutableStateOf(true) }
    val resetViewKey = remember { mutableIntStateOf(0) }
    // Undo and redo stacks of whole drafts; checkpoint pushes the current draft onto undo and
    // empties redo.
    val undo = remember { mutableStateListOf<StickerDraft>() }
    val redo = remember { mutableStateListOf<StickerDraft>() }
    val advanced = remember { mutableStateOf(false) }

    // Per-face overrides are kept under the first avatar's id, the one the preview shows.
    val overrideKey = first?.id.orEmpty()
    // Maps face index to settings for the first avatar, for example {0 → A, 2 → B}; no entry for
    // the key gives an empty map.
    val faceOverrides = draft.value.overrides[overrideKey].orEmpty()
    // With "only this face" on and no override for the selected face, for example face 1 in {0 →
    // A, 2 → B}, the global settings are shown and edited as the starting point.
    val active = if (onlyThisFace.value) faceOverrides[selectedFace.value] ?: draft.value.settings else draft.value.settings
    val sticker = imageState.value?.thumbnail
    // Recomputed only when the preview, sticker, draft or face protection changes. With no
    // sticker, or with face protection off, the list is empty, which also disables the this-face
    // chip below.
    val placements = remember(preview.value, sticker, draft.value, state.faceProtect) {
        val faces = preview.value?.faceRects.orEmpty()
        if (sticker != null && state.faceProtect) {
            FilmFaceStickerLayout.placements(sticker, faces, draft.value.settings, faceOverrides, draft.value.bounds)
        } else {
            emptyList()
        }
    }
    // derivedStateOf re-evaluates when snapshot state read inside it changes; with no image chosen
    // it yields an empty RectF.
    val effectiveBounds = remember {
        derivedStateOf { imageState.value?.let { ContentBoundsCalculator(it, draft)() } ?: RectF() }
    }
    // Call before an undoable edit: it records the pre-edit draft and drops the redo history,
    // because a new edit starts a fresh branch.
    val checkpoint = {
        undo.add(draft.value)
        redo.clear()
    }
    // Stores sanitized settings either as an override for faceIndex under the first avatar's id,
    // or as the global settings. It records no undo step itself, so callers call checkpoint first.
    val changeSettings = { faceIndex: Int, settings: FilmFaceStickerSettings ->
        val current = draft.value
        draft.value = if (onlyThisFace.value) {
            // Adding a pair replaces any earlier override for that index: {0 → A, 1 → B} plus (1 →
            // C) gives {0 → A, 1 → C}.
            val faces = current.overrides[overrideKey].orEmpty() + (faceIndex to settings.sanitized())
            current.copy(overrides = current.overrides + (overrideKey to faces))
        } else {
            current.copy(settings = settings.sanitized())
        }
    }
    // A null uri does nothing; loading runs in the composition's coroutine scope, so it is
    // cancelled if the dialog leaves composition.
    val pick = rememberImagePicker { uri ->
        if (uri != null) {
            scope.launch { pickFaceSticker(vm, context, undo, redo, loadingImage, error, uri, imageState, draft) }
        }
    }

    // The preview is rebuilt for the first avatar; the bitmap it replaces is released.
    LaunchedEffect(first?.id, state.faceProtect) {
        loadingPreview.value = true
        // Passed to the loader; a preview left in it when the effect is cancelled or fails still
        // gets its bitmap released in finally.
        val pending = Ref.ObjectRef<FilmFaceStickerPreview?>()
        try {
            val built = withContext(Dispatchers.Default) { PendingPreviewLoader(vm, context, state, pending)() }
            // The outgoing preview's bitmap is released before the new preview is adopted.
            vm.releaseFaceStickerPreview(preview.value?.bitmap)
            preview.value = built
            // Clearing pending marks the built preview as owned by preview state, so finally does
            // not release the bitmap now on screen.
            pending.element = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Other failures show in the error line; an exception without a message gets the
            // fallback "预览加载失败" (preview load failed).
            error.value = e.message ?: "预览加载失败"
        } finally {
            vm.releaseFaceStickerPreview(pending.element?.bitmap)
            loadingPreview.value = false
        }
    }
    // These updated states let the one-time disposable effect below read the latest image and
    // preview, not those from the first composition.
    val latestImage = rememberUpdatedState(imageState.value)
    val latestPreview = rememberUpdatedState(preview.value)
    // Keyed on Unit, so it is set up once; the result of FaceStickerDraftDisposable is disposed
    // when the dialog leaves composition.
    DisposableEffect(Unit) { FaceStickerDraftDisposable(vm, context, latestImage, latestPreview) }

    // While a sticker image is loading, back presses and outside taps do not dismiss the dialog.
    Dialog(
        onDismissRequest = { if (!loadingImage.value) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Built and invoked at once; the draft and flags are passed as state holders so the
            // content can both read and write them.
            FaceStickerConfigurationDialogContent(
                state, first, onDismiss, loadingImage, vm, context, imageState, draft,
                { first?.let { vm.openAvatarFaceReview(context, it.id) } }, error, placements, onlyThisFace,
                selectedFace, preview, loadingPreview, largePreview, navigate, showRange, resetViewKey, undo, redo,
                active, pick, effectiveBounds, advanced, checkpoint, changeSettings,
            )()
        }
    }
    // Opened through largePreview. It shares checkpoint and changeSettings, so edits made there
    // land in the same draft and undo history.
    if (largePreview.value) {
        FaceStickerLargePreviewDialog(
            state, vm, preview.value, sticker, draft.value.settings, faceOverrides, draft.value.bounds,
            selectedFace.value, onlyThisFace.value, { selectedFace.value = it }, checkpoint, changeSettings,
            { largePreview.value = false },
        )
    }
}

/**
 * Lays out the dialog body from state owned by FaceStickerConfigurationDialog. It keeps no state
 * of its own, and the dialog constructs a fresh instance on each recomposition.
 */
internal class FaceStickerConfigurationDialogContent(
    private val state: FilmApplicatorState,
    private val image: FilmImage?,
    private val onDismiss: () -> Unit,
    private val loadingImage: MutableState<Boolean>,
    private val model: FilmApplicatorViewModel,
    private val context: Context,
    private val imageState: MutableState<FilmImage?>,
    private val draft: MutableState<StickerDraft>,
    private val onCheckFace: () -> Unit,
    private val error: MutableState<String?>,
    private val placements: List<FilmFaceStickerPlacement>,
    private val onlyThisFace: MutableState<Boolean>,
    private val selectedFace: MutableState<Int>,
    private val preview: State<FilmFaceStickerPreview?>,
    private val loadingPreview: State<Boolean>,
    private val largePreview: MutableState<Boolean>,
    private val navigate: MutableState<Boolean>,
    private val showRange: MutableState<Boolean>,
    private val resetViewKey: MutableIntState,
    private val undo: SnapshotStateList<StickerDraft>,
    private val redo: SnapshotStateList<StickerDraft>,
    private val active: FilmFaceStickerSettings,
    private val pick: () -> Unit,
    private val effectiveBounds: State<RectF>,
    private val advanced: MutableState<Boolean>,
    private val checkpoint: () -> Unit,
    private val changeSettings: (Int, FilmFaceStickerSettings) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Outer column holding the whole dialog body
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Header row: title, cancel and apply buttons
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The title takes the remaining width, which pushes the cancel and apply buttons
                // to the right edge.
                Text(
                    "\u8138\u8d34\u914d\u7f6e",
                    Modifier.weight(1.0f),
                    style = MaterialTheme.typography.titleLarge,
                )
                // Cancel and apply are both disabled while an image loads, in line with the
                // dialog's dismiss guard.
                val cancelEnabled = !loadingImage.value
                TextButton(onClick = onDismiss, enabled = cancelEnabled) { StickerCancelButtonContent(this) }
                // Apply passes the local image, which may be null, plus the global settings,
                // bounds and every override, to the view model, then closes the dialog.
                Button(
                    onClick = {
                        model.applyFaceStickerConfiguration(
                            context,
                            imageState.value,
                            draft.value.settings,
                            draft.value.bounds,
                            draft.value.overrides,
                        )
                        onDismiss()
                    },
                    enabled = !loadingImage.value,
                ) {
                    Text("应用")
                }
            }
            // Only one notice shows: the face-protection notice when protection is off, otherwise the
            // face-check row when the image lacks usable face data, otherwise nothing.
            if (!state.faceProtect) {
                Text(
                    "\u8138\u8d34\u968f\u4eba\u8138\u4fdd\u62a4\u751f\u6548\uff1b\u5f53\u524d\u672a\u5f00\u542f\u4eba\u8138\u4fdd\u62a4\u3002",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (image != null && !state.hasUsableFaceProtectionData(image.id)) {
                // Face data of the first image is missing: offer a face check
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "\u8bf7\u5148\u68c0\u67e5\u7b2c\u4e00\u5f20\u5934\u50cf\u7684\u4eba\u8138\u8303\u56f4",
                        Modifier.weight(1.0f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(onClick = onCheckFace) {
                        Text("检查人脸")
                    }
                }
            }
            val errorText = error.value
            // The error line shows only for a non-null message.
            if (errorText != null) {
                Text(
                    errorText,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Scrollable row of face selection options
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                val allFacesSelected = !onlyThisFace.value
                FilterChip(
                    selected = allFacesSelected,
                    onClick = { onlyThisFace.value = false },
                    label = { AllFacesChipLabel() },
                )
                val onlyThisFaceSelected = onlyThisFace.value
                // With no placements the this-face chip is disabled; if onlyThisFace is already
                // on, the chip stays selected but cannot be tapped.
                val hasPlacements = !placements.isEmpty()
                FilterChip(
                    selected = onlyThisFaceSelected,
                    onClick = { onlyThisFace.value = true },
                    label = { ThisFaceChipLabel() },
                    enabled = hasPlacements,
                )
                // Shown only for two or more faces; with three placements, taps step selectedFace
                // 0 → 1 → 2 → 0.
                if (placements.size > 1) {
                    // Cycles through the detected faces
                    TextButton(
                        onClick = {
                            selectedFace.value = (selectedFace.value + 1) % placements.size
                        },
                    ) {
                        with(SelectedFaceLabel(placements, selectedFace)) { invoke() }
                    }
                }
            }
            // The editor box takes the height left after the header, notices and chips; its
            // BoxWithConstraints scope is passed last to FaceStickerBoxContent.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                // Setting changes from the box always target the currently selected face index;
                // changeSettings then decides between an override and the global settings.
                FaceStickerBoxContent(
                    imageState, draft, advanced, onlyThisFace.value, undo, redo, active, effectiveBounds.value,
                    loadingImage.value, pick, { changeSettings(selectedFace.value, it) }, checkpoint,
                    { canvasModifier ->
                        FaceStickerCanvasPanel(
                            canvasModifier, preview, loadingPreview, largePreview, placements, image, imageState,
                            selectedFace, navigate, showRange, active, onlyThisFace, resetViewKey, checkpoint,
                            changeSettings,
                        )
                    },
                    model, context, this,
                )
            }
        }
    }
}
