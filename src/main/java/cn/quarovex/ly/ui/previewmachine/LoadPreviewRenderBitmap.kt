/*
 * Decodes a photo's source sampled to maxDim for rendering, turning any decode error into an
 * IllegalStateException with a user-facing message.
 */
package cn.quarovex.ly.ui.previewmachine

import kotlinx.coroutines.CancellationException
import android.content.Context
import android.graphics.Bitmap
import cn.quarovex.ly.util.BitmapLoader

internal suspend fun loadPreviewRenderBitmap(
    context: Context,
    photo: PhotoImage,
    maxDim: Int
): Bitmap {
    return try {
        BitmapLoader.decodeSampledBitmap(context, photo.uri, maxDim)
    } catch (e: Exception) {
        // Cancellation passes through unwrapped so coroutine cancellation still works.
        if (e is CancellationException) throw e
        throw IllegalStateException("照片源图已失效或无法读取，请删除后重新选择", e)
    }
}
