package cn.quarovex.ly.ui.previewmachine

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.a_2
import cn.quarovex.ly.util.AppLog
import cn.quarovex.ly.util.AppLogger3
import cn.quarovex.ly.util.LicenseManager
import memory.MemoryCache
import memory.MemoryPolicies
import memory.MemoryScheduler
import model.AnnotationBundle
import model.ExportMode
import java.io.File

class PreviewMachineViewModel : a_2() {

    companion object {
        private const val PREF_MODULE = "preview_machine"
        private const val PREF_EXPORT_MODE = "exportMode"
        private const val PREF_EXPORT_PREFIX = "exportPrefix"
        private const val USAGE_MODULE = "preview_machine"
    }

    /** 渲染失败且可恢复时，清理已生成的结果并以串行方式重新渲染 */
    private suspend fun renderPreviewAssignmentsWithFallback(
        context: Context,
        templateBitmap: Bitmap,
        assignments: List<List<RegionAssignment>>,
        resultCacheDir: File,
        snapshot: PreviewMachineState,
        photoMap: Map<Uri, PhotoImage>,
        offsetMap: Map<Long, E7.h_2>,
        parallelism: Int,
        memoryScheduler: MemoryScheduler,
        renderMessage: String,
    ) = try {
        renderPreviewAssignments(
            context,
            templateBitmap,
            assignments,
            resultCacheDir,
            snapshot,
            photoMap,
            offsetMap,
            parallelism,
            memoryScheduler,
            renderMessage,
        )
    } catch (error: Throwable) {
        // Cancellation must propagate unchanged, so it is rethrown before it can be mistaken for a
        // render failure and trigger a serial retry.
        rethrowIfCancellation(error)
        // Only a parallel run can fall back. A serial run, or an error that shouldFallbackToSerial
        // rejects, is rethrown, so there is at most one retry.
        if (parallelism <= 1 || !shouldFallbackToSerial(error)) throw error
        AppLog.logger.log(
            "W",
            "PreviewDiagnostic",
            "render fallback to serial parallelism=$parallelism ${diagnosticContext()}",
            error,
        )
        recoverFromPossibleOutOfMemory(error)
        // Partial output from the failed parallel pass is discarded so the serial pass starts from
        // an empty result set rather than mixing in stale pages.
        resultCacheDir.listFiles()?.forEach { file -> file.delete() }
        for (thumbnail in _state.value.resultThumbnails) {
            scheduleRecycle(thumbnail)
        }
        // Progress is reset to 0 of assignments.size, e.g. "Rendering 0/12", so the retry reports
        // from the beginning.
        _state.value = _state.value.copy(
            resultPageFiles = emptyList(),
            resultThumbnails = emptyList(),
            statusMessage = "$renderMessage 0/${assignments.size}",
            progress = 0f,
        )
        // This is the same call with parallelism forced to 1. If it also fails, the error
        // propagates to the caller.
        renderPreviewAssignments(
            context,
            templateBitmap,
            assignments,
            resultCacheDir,
            snapshot,
            photoMap,
            offsetMap,
            1,
            memoryScheduler,
            renderMessage,
        )
    }

    private suspend fun reportUsageSafely() {
        // Recording is outside the try, so its failures propagate. Only a failed reportUse is
        // logged and swallowed.
        LicenseManager.recordUsage(USAGE_MODULE)
        try {
            LicenseManager.reportUse(USAGE_MODULE)
        } catch (error: Throwable) {
            AppLogger3.logError(USAGE_MODULE, "预览机使用上报失败", diagnosticContext(), error)
        }
    }

    private suspend fun rerenderPageInternal(
        context: Context,
        pageIndex: Int,
        renumberPages: Boolean,
    ) {
        val current = _state.value
        // A missing template or an out-of-range pageIndex makes this a no-op.
        val template = current.templateBitmap ?: return
        val assignments = current.pageAssignments.getOrNull(pageIndex) ?: return
        val outputDirectory = getResultCacheDir()
        // The page's existing file is reused when present; otherwise the target is
        // page_<index>.png in the cache directory.
        val outputFile = current.resultPageFiles.getOrNull(pageIndex)
            ?: File(outputDirectory, "page_${pageIndex}.png")
        val bitmapCache = PreviewRenderBitmapCache(MemoryPolicies.cacheSize(context))
        val fullWatermarkBitmap = createFullWatermarkCacheIfNeeded(template.width, template.height)
        val rerenderedBitmap = try {
            val imageMap = current.photos.associateBy { image -> image.uri }
            renderPageBitmap(
                context = context,
                pageIndex = pageIndex,
                regionAssignments = assignments,
                offsetMap = current.regionOffsets,
                templateBitmap = template,
                bitmapCache = bitmapCache,
                _photoMap = imageMap,
                fullWatermarkBitmap = fullWatermarkBitmap,
                regionRuntimes = current.regions,
            )
        } finally {
            // The finally block frees the temporary cache and watermark even when rendering
            // throws.
            bitmapCache.clear()
            fullWatermarkBitmap?.recycle()
        }

        // The page file is only rewritten when renumberPages is set; otherwise only the thumbnail
        // is refreshed.
        if (renumberPages) {
            writePageToFile(rerenderedBitmap, outputFile)
        }
        val rerenderedThumbnail = createThumbnail(rerenderedBitmap, 512)
        rerenderedBitmap.recycle()

        // State is re-read after the suspending render because it may have changed meanwhile.
        val latest = _state.value
        val replacedThumbnail = latest.resultThumbnails.getOrNull(pageIndex)
        val updatedFiles = latest.resultPageFiles.toMutableList()
        val updatedThumbnails = latest.resultThumbnails.toMutableList()
        // The index checks guard against the result lists having shrunk during the render; an
        // out-of-range page is simply not replaced.
        if (renumberPages && pageIndex in updatedFiles.indices) updatedFiles[pageIndex] = outputFile
        if (pageIndex in updatedThumbnails.indices) updatedThumbnails[pageIndex] = rerenderedThumbnail
        _state.value = latest.copy(
            resultPageFiles = updatedFiles,
            resultThumbnails = updatedThumbnails,
            isRerenderingPage = false,
        )
        // The old thumbnail is recycled only after the new state no longer references it.
        scheduleRecycle(replacedThumbnail)
    }

    /** 恢复上次设置 */
    private fun restoreSettings() {
        // Stored values are clamped to valid ranges. For example, a stored outputScale of 500
        // becomes 300, and a blur radius of -5 becomes 0.
        val defaults = PreviewMachineState()
        _state.value = _state.value.copy(
            annotationBundle = AnnotationBundle(),
            advancedBackgroundEnabled = AppLogger3.getBoolean(
                PREF_MODULE,
                "advancedBackgroundEnabled",
                defaults.advancedBackgroundEnabled,
            ),
            backgroundBlurEnabled = AppLogger3.getBoolean(
                PREF_MODULE,
                "backgroundBlurEnabled",
                defaults.backgroundBlurEnabled,
            ),
            backgroundBlurRadius = AppLogger3.getInt(
                defaults.backgroundBlurRadius,
                PREF_MODULE,
                "backgroundBlurRadius",
            ).coerceIn(0, 80),
            outputScale = AppLogger3.getInt(defaults.outputScale, PREF_MODULE, "outputScale").coerceIn(50, 300),
            previewGroupScale = AppLogger3.getInt(
                defaults.previewGroupScale,
                PREF_MODULE,
                "previewGroupScale",
            ).coerceIn(20, 120),
            previewGroupOffsetX = AppLogger3.getInt(
                defaults.previewGroupOffsetX,
                PREF_MODULE,
                "previewGroupOffsetX",
            ).coerceIn(-100, 100),
            previewGroupOffsetY = AppLogger3.getInt(
                defaults.previewGroupOffsetY,
                PREF_MODULE,
                "previewGroupOffsetY",
            ).coerceIn(-100, 100),
            useBackgroundAsRegionFill = AppLogger3.getBoolean(
                PREF_MODULE,
                "useBackgroundAsRegionFill",
                defaults.useBackgroundAsRegionFill,
            ),
            watermarkEnabled = AppLogger3.getBoolean(
                PREF_MODULE,
                "watermarkEnabled",
                defaults.watermarkEnabled,
            ),
            watermarkScope = runCatching {
                // An unknown stored enum name makes valueOf throw; runCatching turns that into the
                // default.
                PreviewWatermarkScope.valueOf(
                    AppLogger3.getString(PREF_MODULE, "watermarkScope", defaults.watermarkScope.name),
                )
            }.getOrDefault(defaults.watermarkScope),
            watermarkBlendMode = runCatching {
                PreviewWatermarkBlendMode.valueOf(
                    AppLogger3.getString(PREF_MODULE, "watermarkBlendMode", defaults.watermarkBlendMode.name),
                )
            }.getOrDefault(defaults.watermarkBlendMode),
            watermarkOpacity = AppLogger3.getFloat(PREF_MODULE, "watermarkOpacity", defaults.watermarkOpacity)
                .coerceIn(0f, 1f),
            watermarkScale = AppLogger3.getInt(defaults.watermarkScale, PREF_MODULE, "watermarkScale")
                .coerceIn(50, 200),
            exportMode = try {
                ExportMode.valueOf(
                    AppLogger3.getString(
                        PREF_MODULE,
                        PREF_EXPORT_MODE,
                        defaults.exportMode.name,
                    ),
                )
            } catch (error: Exception) {
                defaults.exportMode
            },
            exportPrefix = AppLogger3.getString(
                PREF_MODULE,
                PREF_EXPORT_PREFIX,
                defaults.exportPrefix,
            ),
            alphaThreshold = AppLogger3.getInt(
                defaults.alphaThreshold,
                PREF_MODULE,
                "alphaThreshold",
            ),
            minArea = AppLogger3.getInt(
                defaults.minArea,
                PREF_MODULE,
                "minArea",
            ),
            regionExpandPx = AppLogger3.getInt(
                defaults.regionExpandPx,
                PREF_MODULE,
                "regionExpandPx",
            ),
            forceSingleRegion = AppLogger3.getBoolean(
                PREF_MODULE,
                "forceSingleRegion",
                defaults.forceSingleRegion,
            ),
            singlePhotoFill = AppLogger3.getBoolean(
                PREF_MODULE,
                "singlePhotoFill",
                defaults.singlePhotoFill,
            ),
        )
    }

    /**
     * Entries are keyed by photo URI plus target size, so one photo decoded at two sizes occupies
     * two entries.
     */
    class PreviewRenderBitmapCache(cacheSize: Long) {
        private val cache = MemoryCache(cacheSize)

        suspend fun get(context: Context, image: PhotoImage, targetSize: Int): Bitmap? {
            val key = "${image.uri}|$targetSize"
            return cache.get(key) {
                createPreviewBitmap(context, image, targetSize)
            }
        }

        suspend fun clear() {
            cache.clear()
        }
    }

    private fun rethrowIfCancellation(error: Throwable) {
        if (AppLogger3.isCancellation(error)) throw error
    }
}
