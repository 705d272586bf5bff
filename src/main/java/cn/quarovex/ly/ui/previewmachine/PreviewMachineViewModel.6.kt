package cn.quarovex.ly.ui.previewmachine

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.a_2
import androidx.lifecycle.viewModelScope
import cn.quarovex.ly.util.AppLogger
import cn.quarovex.ly.util.BitmapLoader
import common.AnnotationCodec
import imaging.PageImageWriter
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PreviewMachineViewModel : a_2() {
    private val rerenderJobs = mutableMapOf<Int, Job>()

    private fun saveSettings() {
        // Enums are stored by name, so renaming a constant breaks settings that were already
        // saved.
        with(_state.value) {
            AppLogger.persistSettings(
                "preview_machine",
                mapOf(
                    "annotations" to AnnotationCodec.encode(annotations),
                    "alphaThreshold" to alphaThreshold,
                    "minArea" to minArea,
                    "regionExpandPx" to regionExpandPx,
                    "forceSingleRegion" to forceSingleRegion,
                    "singlePhotoFill" to singlePhotoFill,
                    "watermarkEnabled" to watermarkEnabled,
                    "watermarkScope" to watermarkScope.name,
                    "watermarkBlendMode" to watermarkBlendMode.name,
                    "watermarkOpacity" to watermarkOpacity,
                    "watermarkScale" to watermarkScale,
                    "advancedBackgroundEnabled" to advancedBackgroundEnabled,
                    "backgroundBlurEnabled" to backgroundBlurEnabled,
                    "backgroundBlurRadius" to backgroundBlurRadius,
                    "outputScale" to outputScale,
                    "previewGroupScale" to previewGroupScale,
                    "previewGroupOffsetX" to previewGroupOffsetX,
                    "previewGroupOffsetY" to previewGroupOffsetY,
                    "useBackgroundAsRegionFill" to useBackgroundAsRegionFill,
                    "exportMode" to exportMode.name,
                    "exportPrefix" to exportPrefix
                )
            )
        }
    }

    // Recycles the bitmap only once nothing in the current state still points at it.
    private fun recycleIfUnreferenced(bitmap: Bitmap) {
        if (!bitmap.isRecycled && !isReferencedByState(bitmap)) {
            bitmap.recycle()
        }
    }

    private fun scheduleRerender(context: Context, index: Int, delayMs: Long) {
        // Debounces per photo index: a new request cancels the pending one, so only the last one
        // within delayMs renders.
        val job = rerenderJobs[index]
        job?.cancel()
        rerenderJobs[index] = viewModelScope.launch(Dispatchers.Default) {
            delay(delayMs)
            rerenderPhoto(context, index)
        }
    }

    /**
     * Counts as out-of-memory either a real OutOfMemoryError, directly or as the cause, or any
     * error whose message mentions "bitmap" or "memory".
     */
    private fun shouldFallbackToSerial(e: Throwable): Boolean {
        val isOom = e is OutOfMemoryError
                || (e.cause is OutOfMemoryError)
                || (e.message?.contains("bitmap", ignoreCase = true) == true)
                || (e.message?.contains("memory", ignoreCase = true) == true)
        return isOom
    }

    private fun stackBlur(source: Bitmap, radius: Int): Bitmap {
        // A non-positive radius returns an unblurred, immutable copy, so the caller always gets a
        // new bitmap.
        if (radius <= 0) {
            return source.copy(Bitmap.Config.ARGB_8888, false)
        }

        val width = source.width
        val height = source.height
        val result = source.copy(Bitmap.Config.ARGB_8888, true)
        val pixels = IntArray(width * height)
        result.getPixels(pixels, 0, width, 0, 0, width, height)

        val r = if (radius < 1) 1 else radius
        val widthMinus1 = width - 1
        val heightMinus1 = height - 1
        // The window spans 2r+1 pixels with triangular weights r+1-|i|, which total (r+1)^2. For r
        // = 2 the weights are 1,2,3,2,1, summing to 9.
        val div = r * 2 + 1
        val halfDiv = (div + 1) shr 1
        val divSum = 256 * halfDiv * halfDiv

        // Lookup table turning a weighted sum into its average. For r = 2 it has 256*9 = 2304
        // entries and the largest possible sum is 255*9 = 2295, so dv[i] = i / 9 always stays in
        // range.
        val dv = IntArray(divSum) { i -> i / (halfDiv * halfDiv) }

        val stack = Array(div) { IntArray(3) }

        // Horizontal pass
        for (y in 0 until height) {
            var rSum = 0; var gSum = 0; var bSum = 0
            var rInSum = 0; var gInSum = 0; var bInSum = 0
            var rOutSum = 0; var gOutSum = 0; var bOutSum = 0

            for (i in -r..r) {
                // Indices past the edge are clamped, so border pixels repeat to fill the window.
                val p = pixels[y * width + i.coerceIn(0, widthMinus1)]
                val s = stack[i + r]
                s[0] = (p shr 16) and 0xFF; s[1] = (p shr 8) and 0xFF; s[2] = p and 0xFF
                val rbs = r + 1 - kotlin.math.abs(i)
                rSum += s[0] * rbs; gSum += s[1] * rbs; bSum += s[2] * rbs
                // The centre pixel goes into the outgoing sum along with the left half. Only
                // pixels to its right count as incoming.
                if (i > 0) { rInSum += s[0]; gInSum += s[1]; bInSum += s[2] }
                else { rOutSum += s[0]; gOutSum += s[1]; bOutSum += s[2] }
            }

            var sp = r
            for (x in 0 until width) {
                // Alpha is forced to opaque, so any transparency in the source is lost.
                pixels[y * width + x] = (0xFF shl 24) or
                        (dv[rSum] shl 16) or (dv[gSum] shl 8) or dv[bSum]

                rSum -= rOutSum; gSum -= gOutSum; bSum -= bOutSum
                // This is the oldest stack slot, which leaves the window and is overwritten by the
                // pixel entering it.
                val stackStart = (sp - r + div) % div
                val s = stack[stackStart]
                rOutSum -= s[0]; gOutSum -= s[1]; bOutSum -= s[2]

                // Reads stay ahead of the column being written, so they still see unblurred
                // values. Only the last step reads a written pixel, and its sums are then
                // discarded.
                val xp = (x + r + 1).coerceAtMost(widthMinus1)
                val p = pixels[y * width + xp]
                s[0] = (p shr 16) and 0xFF; s[1] = (p shr 8) and 0xFF; s[2] = p and 0xFF

                rInSum += s[0]; gInSum += s[1]; bInSum += s[2]
                rSum += rInSum; gSum += gInSum; bSum += bInSum

                sp = (sp + 1) % div
                val ss = stack[sp]
                rOutSum += ss[0]; gOutSum += ss[1]; bOutSum += ss[2]
                rInSum -= ss[0]; gInSum -= ss[1]; bInSum -= ss[2]
            }
        }

        // Vertical pass
        for (x in 0 until width) {
            var rSum = 0; var gSum = 0; var bSum = 0
            var rInSum = 0; var gInSum = 0; var bInSum = 0
            var rOutSum = 0; var gOutSum = 0; var bOutSum = 0

            for (i in -r..r) {
                val p = pixels[i.coerceIn(0, heightMinus1) * width + x]
                val s = stack[i + r]
                s[0] = (p shr 16) and 0xFF; s[1] = (p shr 8) and 0xFF; s[2] = p and 0xFF
                val rbs = r + 1 - kotlin.math.abs(i)
                rSum += s[0] * rbs; gSum += s[1] * rbs; bSum += s[2] * rbs
                if (i > 0) { rInSum += s[0]; gInSum += s[1]; bInSum += s[2] }
                else { rOutSum += s[0]; gOutSum += s[1]; bOutSum += s[2] }
            }

            var sp = r
            for (y in 0 until height) {
                pixels[y * width + x] = (0xFF shl 24) or
                        (dv[rSum] shl 16) or (dv[gSum] shl 8) or dv[bSum]

                rSum -= rOutSum; gSum -= gOutSum; bSum -= bOutSum
                val stackStart = (sp - r + div) % div
                val s = stack[stackStart]
                rOutSum -= s[0]; gOutSum -= s[1]; bOutSum -= s[2]

                val yp = (y + r + 1).coerceAtMost(heightMinus1)
                val p = pixels[yp * width + x]
                s[0] = (p shr 16) and 0xFF; s[1] = (p shr 8) and 0xFF; s[2] = p and 0xFF

                rInSum += s[0]; gInSum += s[1]; bInSum += s[2]
                rSum += rInSum; gSum += gInSum; bSum += bInSum

                sp = (sp + 1) % div
                val ss = stack[sp]
                rOutSum += ss[0]; gOutSum += ss[1]; bOutSum += ss[2]
                rInSum -= ss[0]; gInSum -= ss[1]; bInSum -= ss[2]
            }
        }

        result.setPixels(pixels, 0, width, 0, 0, width, height)
        return result
    }

    private fun validatePreviewSource(context: Context, photo: PhotoImage, label: String) {
        val size = BitmapLoader.readImageSize(context, photo.uri)
        // An unreadable size and a non-positive size raise the same error.
        val (w, h) = size ?: run {
            throw IllegalStateException("$label 源图已失效或无法读取，请删除后重新选择")
        }
        if (w <= 0 || h <= 0) {
            throw IllegalStateException("$label 源图已失效或无法读取，请删除后重新选择")
        }
    }

    /**
     * Checks the template first, then each photo in order, then the optional watermark. The first
     * failure throws, and photo labels count from 1.
     */
    private fun validatePreviewSources(context: Context, state: PreviewMachineState) {
        val template = state.templateBitmap
            ?: throw IllegalStateException("请先选择模板图片")
        if (template.isRecycled || template.getWidth() <= 0 || template.getHeight() <= 0) {
            throw IllegalStateException("模板图片已失效，请重新选择")
        }
        for ((index, photo) in state.photos.withIndex()) {
            validatePreviewSource(context, photo, "第 ${index + 1} 张照片")
        }
        state.watermarkBitmap?.let { watermark ->
            if (watermark.isRecycled || watermark.getWidth() <= 0 || watermark.getHeight() <= 0) {
                throw IllegalStateException("水印图片已失效，请重新选择")
            }
        }
    }

    private fun writePageToFile(page: Bitmap, file: File) {
        // use closes the stream even if writing throws.
        FileOutputStream(file).use { output ->
            val width = page.getWidth()
            val height = page.getHeight()
            // One row buffer is reused, so only a single row is copied at a time rather than the
            // whole page.
            val row = IntArray(width)
            PageImageWriter.write(output, width, height) { y, argbRow ->
                page.getPixels(row, 0, width, 0, y, width, 1)
                System.arraycopy(row, 0, argbRow, 0, width)
            }
        }
    }

    fun addPhotos(context: Context, uris: List<Uri>) {
        viewModelScope.launch(Dispatchers.Default) {
            try {
                _state.value = _state.value.copy(isSaving = true)
                val loadedPhotos = loadPhotosInParallel(context, uris, "photo")
                // Results are dropped because they were built from the old photo list. They are
                // recycled before the state stops pointing at them.
                recycleOldResults()
                _state.setValue(
                    _state.value.copy(
                        photos = loadedPhotos + _state.value.photos,
                        resultPages = emptyList(),
                        exportedPages = emptyList(),
                        exportedUris = emptyList(),
                        cellOverrides = emptyMap(),
                        showResult = false,
                        isSaving = false
                    )
                )
                // Photos whose Uri has no path are left out of the saved set.
                AppLogger.savePhotoPaths(context, _state.value.photos.mapNotNull { it.uri.path }.toSet())
                // Empty input is not an error; only a non-empty request that loaded nothing is.
                if (loadedPhotos.isEmpty() && uris.isNotEmpty()) {
                    _state.value = _state.value.copy(error = "未能导入图片，请确认图片文件有效")
                }
            } catch (e: Throwable) {
                // Cancellation must propagate, not be reported as a load failure.
                rethrowIfCancellation(e)
                recoverFromPossibleOutOfMemory(e)
                AppLogger.logError("preview_machine", "加载照片失败", diagnosticContext(), e)
                _state.value = _state.value.copy(
                    error = AppLogger.describeError("加载照片失败", e),
                    isSaving = false
                )
            }
        }
    }

}
