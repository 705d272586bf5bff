/*
 * Replaces the background bitmap on the IO dispatcher: the picked image is cached, decoded in full
 * and given a 512 thumbnail, then set in _state. All rendered results, assignments and offsets are
 * cleared at the same time, since they were made with the old background. Failures other than
 * cancellation only set errorMsg.
 */
package cn.quarovex.ly.ui.previewmachine

import cn.quarovex.ly.util.AppUtils
import android.content.Context
import android.net.Uri
import androidx.lifecycle.viewModelScope
import cn.quarovex.ly.util.BitmapLoader
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun PreviewMachineViewModel.loadBackgroundBitmap(context: Context, uri: Uri) {
    viewModelScope.launch(Dispatchers.IO) {
        try {
            // Copy the picked image into the app cache before decoding it
            val bitmapUri = BitmapLoader.cacheUri(context, uri, "preview_background", normalizeOrientation = true, replaceExisting = true)
            val bitmap = BitmapLoader.decodeBitmap(context, bitmapUri)
            val thumbnail = createThumbnail(bitmap, 512)
            recycleOldResults()
            // getAndUpdate returns the previous state, so the old bitmaps go to scheduleRecycle
            // only after the state no longer refers to them.
            val old = _state.getAndUpdate { it.copy(
                backgroundBitmap = bitmap,
                backgroundThumbnail = thumbnail,
                resultPageFiles = emptyList(),
                resultThumbnails = emptyList(),
                pageAssignments = emptyList(),
                regionOffsets = emptyMap(),
                saved = false
            ) }
            scheduleRecycle(old.backgroundBitmap)
            scheduleRecycle(old.backgroundThumbnail)
            // Settings are saved only after the new background is in place.
            saveSettings()
        } catch (throwable: Throwable) {
            rethrowIfCancellation(throwable)
            recoverFromPossibleOutOfMemory(throwable)
            AppUtils.logError("preview_machine", "加载底图失败", diagnosticContext(), throwable)
            _state.update { it.copy(errorMsg = AppUtils.errorMessage("加载底图失败", throwable)) }
        }
    }
}
