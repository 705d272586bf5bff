/*
 * Loads a picked image as a new face-sticker draft on the IO dispatcher, then installs it in place
 * of the previous image. If that succeeds, it clears the draft's third field and resets undo and
 * redo history. loadingImage stays true for the whole attempt, and error is cleared at the start
 * and set only on failure. The local loaded tracks an image that has been loaded but not yet
 * handed to image, so the finally block discards it only when the swap did not finish.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickFaceSticker(
    vm: FilmApplicatorViewModel,
    context: Context,
    undo: SnapshotStateList<StickerDraft>,
    redo: SnapshotStateList<StickerDraft>,
    loadingImage: MutableState<Boolean>,
    error: MutableState<String?>,
    uri: Uri,
    image: MutableState<FilmImage?>,
    draft: MutableState<StickerDraft>,
) {
    loadingImage.value = true
    error.value = null
    var loaded: FilmImage? = null
    try {
        val nextImage = withContext(Dispatchers.IO) {
            // loaded is set inside the IO block, so an image that loads just before a cancellation
            // is still discarded in finally.
            vm.loadFaceStickerDraft(context, uri).also { loaded = it }
        }
        // The previous image is discarded before being replaced, so only the newly loaded one
        // stays referenced.
        vm.discardFaceStickerDraft(context, image.value)
        image.value = nextImage
        // Once image owns the new draft it is no longer pending; without this, finally would
        // discard the image that was just installed.
        loaded = null
        // Keeps the first two draft fields and clears the third one
        draft.value = draft.value.let { it.copy(it.component1(), it.component2(), null) }
        // History is cleared only on success, so a failed or cancelled pick keeps the earlier undo
        // and redo entries.
        undo.clear()
        redo.clear()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the generic Exception branch does not report it as a load
        // error; finally still runs.
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "脸贴加载失败，请重新选择"
    } finally {
        vm.discardFaceStickerDraft(context, loaded)
        loadingImage.value = false
    }
}
