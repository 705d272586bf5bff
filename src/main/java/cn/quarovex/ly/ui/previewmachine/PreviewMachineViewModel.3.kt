package cn.quarovex.ly.ui.previewmachine

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import cn.quarovex.ly.util.BitmapLoader
import cn.quarovex.ly.util.DiagnosticTags
import logging.AppLog
import memory.MemoryCache
import memory.MemoryPolicies
import java.io.File

class PreviewMachineViewModel : androidx.lifecycle.a_2() {

    /**
     * 预览模式渲染专用缓存，按照片 URI 和目标尺寸缓存参与渲染的 Bitmap。
     */
    class PreviewRenderBitmapCache(maxBytes: Long) {
        private val memoryCache = MemoryCache(maxBytes)

        suspend fun get(context: android.content.Context, photo: PhotoImage, targetDim: Int): Bitmap? {
            // The same photo at different target sizes is cached under separate keys.
            val key = "${photo.uri}|$targetDim"
            return memoryCache.getOrPut(key) {
                renderThumbnail(context, photo, targetDim)
            }
        }

        suspend fun clear() {
            memoryCache.clear()
        }
    }

    /**
     * 清理预览结果 PNG 文件到预算上限内。
     *
     * 预算为可用内存的 1/4，限制在 32 MB..256 MB 之间；从列表末尾向前删除文件，直到总大小 ≤ 预算。
     */
    internal fun pruneResultFilesToBudget(
        context: android.content.Context,
        previewFiles: List<File>,
    ) {
        // Empty or single-file lists are never pruned.
        if (previewFiles.size <= 1) return
        // For example, 2 GB available gives 512 MB, clamped to 256 MB. 64 MB available gives 16
        // MB, raised to 32 MB.
        val maxBytes = (BitmapLoader.availableMemoryBytes(context) / 4L).coerceIn(32L * 1024 * 1024, 256L * 1024 * 1024)
        var totalBytes = previewFiles.sumOf { it.length() }
        if (totalBytes <= maxBytes) return
        // Files are removed from the last toward the first, stopping once the total is within
        // budget. The first file can also be removed if the others are not enough. The total only
        // drops when a delete succeeds.
        for (i in previewFiles.indices.reversed()) {
            if (totalBytes <= maxBytes) break
            val file = previewFiles[i]
            if (!file.exists()) continue
            val size = file.length()
            if (file.delete()) totalBytes -= size
        }
        AppLog.log(
            DiagnosticTags.PREVIEW,
            "PreviewMachine",
            "pruneResultFiles budget=${BitmapLoader.formatBytes(maxBytes)} kept=${BitmapLoader.formatBytes(totalBytes)} files=${previewFiles.count { it.exists() }}/${previewFiles.size}",
        )
    }

    /**
     * Only OutOfMemoryError triggers a collection. Any other error does nothing here.
     */
    internal fun recoverFromPossibleOutOfMemory(error: Throwable) {
        if (error is OutOfMemoryError) {
            System.gc()
        }
    }

    internal fun recycleOldResults() {
        val currentState = _state.value
        scheduleRecycle(currentState.resultThumbnails)
        currentState.resultPageFiles.forEach { it.delete() }
    }

    /**
     * 高级背景滤镜排版：背景和图组绘制在同一 Canvas 上（背景 → 图组）。
     *
     * 页面尺寸 = [backgroundBitmap] 尺寸 × outputScale%（50..300）。
     *   previewGroupScale     → 图组相对页面的缩放（20..120）
     *   previewGroupOffsetX/Y → 图组偏移（-100..100，0 为居中，±100 贴到页面边缘）
     */
    private fun renderAdvancedBackgroundPage(
        contentBitmap: Bitmap,
        backgroundBitmap: Bitmap,
        state: PreviewMachineState,
    ): Bitmap {
        // For example, a 2000×1500 background at 150 gives a 3000×2250 page.
        val scaleFactor = state.outputScale.coerceIn(50, 300) / 100f
        val pageWidth = (backgroundBitmap.width * scaleFactor).toInt().coerceAtLeast(1)
        val pageHeight = (backgroundBitmap.height * scaleFactor).toInt().coerceAtLeast(1)
        val pageBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(pageBitmap)

        // 1) 背景：模糊时先缩到最长边不超过 2048，模糊半径按同比例缩放并限制在 1..80
        val shouldBlur = state.backgroundBlurEnabled && state.backgroundBlurRadius > 0
        val bgScale = if (shouldBlur) {
            val maxBgEdge = maxOf(pageWidth, pageHeight, 1)
            // For example, a 3000×2000 page gives a scale of 2048/3000 ≈ 0.68. Pages up to 2048
            // keep scale 1.
            minOf(1f, 2048f / maxBgEdge)
        } else {
            1f
        }
        val bgWidth = (pageWidth * bgScale).toInt().coerceAtLeast(1)
        val bgHeight = (pageHeight * bgScale).toInt().coerceAtLeast(1)
        var bgBitmap = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888)
        drawCoverBitmap(
            Canvas(bgBitmap), backgroundBitmap,
            RectF(0f, 0f, bgWidth.toFloat(), bgHeight.toFloat()),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
        if (shouldBlur) {
            // The blur radius shrinks by the same factor as the background. For example, radius 40
            // at bgScale 0.5 gives sigma 20, which is then clamped to 1..80.
            val sigma = (state.backgroundBlurRadius * bgScale).toInt().coerceIn(1, 80)
            val blurred = stackBlur(bgBitmap, sigma)
            // The blurred result replaces bgBitmap, so the unblurred copy is recycled first.
            bgBitmap.recycle()
            bgBitmap = blurred
        }
        canvas.drawBitmap(
            bgBitmap, null,
            RectF(0f, 0f, pageWidth.toFloat(), pageHeight.toFloat()),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
        // Only pageBitmap is returned. The caller owns it.
        bgBitmap.recycle()

        // 2) 图组：居中 + 缩放 + 偏移
        val groupScale = state.previewGroupScale.coerceIn(20, 120) / 100f
        // The content fits inside the scaled page and keeps its aspect ratio. For example, a
        // 1000×800 page at 80% with 2000×1000 content gives min(0.4, 0.64) = 0.4, so the group is
        // 800×400.
        val fitScale = minOf(
            pageWidth * groupScale / contentBitmap.width,
            pageHeight * groupScale / contentBitmap.height,
        ).coerceAtLeast(0.01f)
        val groupW = contentBitmap.width * fitScale
        val groupH = contentBitmap.height * fitScale
        val groupRemainingX = (pageWidth - groupW) / 2f
        val groupRemainingY = (pageHeight - groupH) / 2f
        // The offset moves the group within the leftover margin. -100 puts the left edge at 0 and
        // 100 puts it at pageWidth - groupW. For example, page 1000 and group 600 give a margin of
        // 200, and offset 50 gives left 300. Above a scale of 100 the margin can be negative, and
        // the direction then flips.
        val groupLeft = groupRemainingX + state.previewGroupOffsetX.coerceIn(-100, 100) / 100f * groupRemainingX
        val groupTop = groupRemainingY + state.previewGroupOffsetY.coerceIn(-100, 100) / 100f * groupRemainingY
        canvas.drawBitmap(
            contentBitmap, null,
            RectF(groupLeft, groupTop, groupLeft + groupW, groupTop + groupH),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )

        return pageBitmap
    }

    private suspend fun renderOriginalResultFiles(
        context: android.content.Context,
        backgroundBitmap: Bitmap,
        previewAssignments: List<List<RegionAssignment>>,
        previewDir: File,
        currentState: PreviewMachineState,
    ): List<File> {
        val previewParallelism = calculatePreviewGenerateParallelism(
            context = context,
            pageCount = previewAssignments.size,
            backgroundBitmap = backgroundBitmap,
        )
        val previewMemoryScheduler = MemoryPolicies.createScheduler(
            context = context,
            parallelism = previewParallelism,
            budgetFraction = if (currentState.advancedBackgroundEnabled) 0.52f else 0.62f,
        )
        val previewPhotoIndex = currentState.photos.associateBy { it.uri }
        val rendered = renderPreviewAssignmentsWithFallback(
            context = context,
            backgroundBitmap = backgroundBitmap,
            assignments = previewAssignments,
            previewDir = previewDir,
            state = currentState,
            photoIndex = previewPhotoIndex,
            regionOffsets = currentState.regionOffsets,
            previewParallelism = previewParallelism,
            previewMemoryScheduler = previewMemoryScheduler,
            statusPrefix = "正在渲染原图",
        )
        // The old thumbnails are captured before the state is replaced. They go to scheduleRecycle
        // only after the new ones are published.
        val oldBitmaps = _state.value.resultThumbnails
        val files = rendered.map { it.first }
        _state.value = _state.value.copy(
            resultPageFiles = files,
            resultThumbnails = rendered.map { it.second },
        )
        scheduleRecycle(oldBitmaps)
        return files
    }

    /**
     * @param photoIndex 若调用方预先缓存了 URI→PhotoImage 映射表则传入，否则回退到
     * 每页从 [PreviewMachineState.photos] 重建。
     */
    internal suspend fun renderPage(
        context: android.content.Context,
        pageIndex: Int,
        assignments: List<RegionAssignment>,
        offsets: Map<Long, Pair<Float, Float>>,
        backgroundBitmap: Bitmap,
        previewDir: File,
        writeBitmapToPreviewDir: Boolean,
        renderCache: PreviewRenderBitmapCache? = null,
        photoIndex: Map<android.net.Uri, PhotoImage>? = null,
        targetSafeArea: Bitmap? = null,
        sourceRegions: List<TransparentRegion>? = null,
    ): Pair<File, Bitmap> {
        // A cache created here is cleared on both paths. A cache passed in by the caller is left
        // untouched.
        val ownsRenderCache = renderCache == null
        val activeRenderCache = renderCache ?: run {
            val cacheMaxBytes = MemoryPolicies.renderCacheBytes(context)
            PreviewRenderBitmapCache(cacheMaxBytes)
        }
        val state = _state.value
        val outFile = File(previewDir, "page_${pageIndex}.png")

        if (writeBitmapToPreviewDir) {
            // ARGB_8888 uses 4 bytes per pixel, so a 4000×3000 background needs 48,000,000 bytes.
            val bitmapBytes = backgroundBitmap.width.toLong() * backgroundBitmap.height * 4L
            BitmapLoader.ensureMemoryFor(context, "写入预览机第 ${pageIndex + 1} 页结果", bitmapBytes)
        }

        // The streaming path writes the PNG directly. The advanced background path always builds a
        // full page bitmap first.
        val canUseStreamingPng =
            writeBitmapToPreviewDir && !state.advancedBackgroundEnabled
        if (canUseStreamingPng) {
            try {
                renderPageToStreamingPng(
                    context = context,
                    pageIndex = pageIndex,
                    assignments = assignments,
                    offsets = offsets,
                    backgroundBitmap = backgroundBitmap,
                    renderCache = activeRenderCache,
                    photoIndex = photoIndex ?: state.photos.associateBy { it.uri },
                    sourceRegions = sourceRegions ?: state.regions,
                    outputFile = outFile,
                )
                // The thumbnail is decoded back from the written file. If decoding fails, a 1×1
                // placeholder is returned and the file stays.
                val streamedBitmap = loadPreviewBitmap(outFile, previewMaxDim = 1024)
                val thumbnail = if (streamedBitmap != null) {
                    try {
                        createThumbnail(streamedBitmap, 512)
                    } finally {
                        streamedBitmap.recycle()
                    }
                } else {
                    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                }
                return Pair(outFile, thumbnail)
            } finally {
                if (ownsRenderCache) {
                    activeRenderCache.clear()
                }
            }
        }

        val bitmap = try {
            renderPageBitmap(
                context = context,
                pageIndex = pageIndex,
                assignments = assignments,
                offsets = offsets,
                backgroundBitmap = backgroundBitmap,
                renderCache = activeRenderCache,
                photoIndex = photoIndex ?: _state.value.photos.associateBy { it.uri },
                targetSafeArea = targetSafeArea,
                sourceRegions = sourceRegions ?: _state.value.regions,
            )
        } finally {
            if (ownsRenderCache) {
                activeRenderCache.clear()
            }
        }
        try {
            if (writeBitmapToPreviewDir) {
                writePageToFile(bitmap, outFile)
            }
            val thumbnail = createThumbnail(bitmap, 512)
            return Pair(outFile, thumbnail)
        } finally {
            // The full page bitmap is always recycled here. Only the file and the 512 thumbnail
            // leave this method.
            bitmap.recycle()
        }
    }

}
