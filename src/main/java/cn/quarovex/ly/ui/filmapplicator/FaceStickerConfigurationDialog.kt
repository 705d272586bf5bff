package cn.quarovex.ly.ui.filmapplicator

import android.graphics.RectF
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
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
    val imageState = remember { mutableStateOf(state.faceStickerImage) }
    val draft = remember {
        mutableStateOf(StickerDraft(state.faceStickerSettings, state.faceStickerOverrides, state.faceStickerContentBounds))
    }
    val error = remember { mutableStateOf<String?>(null) }
    val onlyThisFace = remember { mutableStateOf(false) }
    val selectedFace = remember { mutableStateOf(0) }
    val preview = remember { mutableStateOf<FilmFaceStickerPreview?>(null) }
    val loadingPreview = remember { mutableStateOf(false) }
    val largePreview = remember { mutableStateOf(false) }
    val navigate = remember { mutableStateOf(false) }
    val showRange = remember { mutableStateOf(true) }
    val resetViewKey = remember { mutableIntStateOf(0) }
    val undo = remember { mutableStateListOf<StickerDraft>() }
    val redo = remember { mutableStateListOf<StickerDraft>() }
    val advanced = remember { mutableStateOf(false) }

    // Per-face overrides are kept under the first avatar's id, the one the preview shows.
    val overrideKey = first?.id.orEmpty()
    val faceOverrides = draft.value.overrides[overrideKey].orEmpty()
    val active = if (onlyThisFace.value) faceOverrides[selectedFace.value] ?: draft.value.settings else draft.value.settings
    val sticker = imageState.value?.thumbnail
    val placements = remember(preview.value, sticker, draft.value, state.faceProtect) {
        val faces = preview.value?.faceRects.orEmpty()
        if (sticker != null && state.faceProtect) {
            FilmFaceStickerLayout.placements(sticker, faces, draft.value.settings, faceOverrides, draft.value.bounds)
        } else {
            emptyList()
        }
    }
    val effectiveBounds = remember {
        derivedStateOf { imageState.value?.let { ContentBoundsCalculator(it, draft)() } ?: RectF() }
    }
    val checkpoint = {
        undo.add(draft.value)
        redo.clear()
    }
    val changeSettings = { faceIndex: Int, settings: FilmFaceStickerSettings ->
        val current = draft.value
        draft.value = if (onlyThisFace.value) {
            val faces = current.overrides[overrideKey].orEmpty() + (faceIndex to settings.sanitized())
            current.copy(overrides = current.overrides + (overrideKey to faces))
        } else {
            current.copy(settings = settings.sanitized())
        }
    }
    val pick = rememberImagePicker { uri ->
        if (uri != null) {
            scope.launch { pickFaceSticker(vm, context, undo, redo, loadingImage, error, uri, imageState, draft) }
        }
    }

    // The preview is rebuilt for the first avatar; the bitmap it replaces is released.
    LaunchedEffect(first?.id, state.faceProtect) {
        loadingPreview.value = true
        val pending = Ref.ObjectRef<FilmFaceStickerPreview?>()
        try {
            val built = withContext(Dispatchers.Default) { PendingPreviewLoader(vm, context, state, pending)() }
            vm.releaseFaceStickerPreview(preview.value?.bitmap)
            preview.value = built
            pending.element = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: "预览加载失败"
        } finally {
            vm.releaseFaceStickerPreview(pending.element?.bitmap)
            loadingPreview.value = false
        }
    }
    val latestImage = rememberUpdatedState(imageState.value)
    val latestPreview = rememberUpdatedState(preview.value)
    DisposableEffect(Unit) { FaceStickerDraftDisposable(vm, context, latestImage, latestPreview) }

    Dialog(
        onDismissRequest = { if (!loadingImage.value) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            FaceStickerConfigurationDialogContent(
                state, first, onDismiss, loadingImage, vm, context, imageState, draft,
                { first?.let { vm.openAvatarFaceReview(context, it.id) } }, error, placements, onlyThisFace,
                selectedFace, preview, loadingPreview, largePreview, navigate, showRange, resetViewKey, undo, redo,
                active, pick, effectiveBounds, advanced, checkpoint, changeSettings,
            )()
        }
    }
    if (largePreview.value) {
        FaceStickerLargePreviewDialog(
            state, vm, preview.value, sticker, draft.value.settings, faceOverrides, draft.value.bounds,
            selectedFace.value, onlyThisFace.value, { selectedFace.value = it }, checkpoint, changeSettings,
            { largePreview.value = false },
        )
    }
}
