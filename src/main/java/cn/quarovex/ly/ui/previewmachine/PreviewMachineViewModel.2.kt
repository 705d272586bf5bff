package cn.quarovex.ly.ui.previewmachine

import memory.CloseableBitmapResult
import memory.MemoryEstimate
import memory.SizeLimitedCache
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import drawing.AnnotationRenderer
import overlay.WatermarkParams
import overlay.WatermarkRenderer
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.io.File
import kotlin.math.max
import kotlin.math.min

class PreviewMachineViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private companion object {
        const val MAX_EXPORT_DIM = 4096
        const val MAX_TEMPLATE_BITMAP_MEMORY_RATIO = 0.72f
        const val BYTES_PER_PIXEL = 4L
    }

    class PreviewRenderBitmapCache(maxBytes: Long) {
        private val cache = SizeLimitedCache<String, Bitmap>(maxBytes)

        suspend fun get(
            context: Context,
            image: PhotoImage,
            maxDim: Int,
        ): CloseableBitmapResult {
            // The key includes maxDim, so one photo decoded at two sizes is cached as two separate
            // entries.
            val key = "${image.uri}|$maxDim"
            return cache.getOrCompute(key) {
                bitmapCacheEntry(renderBitmapEntry(context, image, maxDim))
            }
        }

        suspend fun clear() {
            cache.clear()
        }
    }

    private fun drawPreviewContentWithLoadedPhotos(
        canvas: Canvas,
        pageIndex: Int,
        pageAssignments: List<RegionAssignment>,
        offsets: Map<Long, Pair<Float, Float>>,
        templateBitmap: Bitmap,
        photos: Map<Uri, PhotoImage>,
        photoBitmaps: Map<Uri, Bitmap>,
        regions: List<TransparentRegion>,
        backgroundBitmap: Bitmap?,
        cutoutWidth: Int,
        cutoutHeight: Int,
    ): Bitmap? {
        var firstBitmap: Bitmap? = null
        for (assignment in pageAssignments) {
            // Assignments whose region index is out of range, or whose bitmap is not loaded, are
            // skipped without drawing.
            val region = regions.getOrNull(assignment.regionIdx) ?: continue
            val bmp = photoBitmaps[assignment.photoUri] ?: continue
            // The first photo that actually resolved is returned, or null when every assignment
            // was skipped.
            if (firstBitmap == null) firstBitmap = bmp
            val offset = offsets[offsetKey(pageIndex, assignment.regionIdx)]
            val offsetX = offset?.first ?: 0f
            val offsetY = offset?.second ?: 0f
            drawCoverWithOffset(canvas, bmp, region, offsetX, offsetY)
        }

        val state = _state.value
        // Watermark order matters: TRANSPARENT_REGIONS draws before the template so the template
        // hides it everywhere except its see-through regions, while FULL draws after the template
        // and covers the whole page.
        if (state.watermarkScope == PreviewWatermarkScope.TRANSPARENT_REGIONS) {
            drawWatermark(canvas, regions, backgroundBitmap, cutoutWidth, cutoutHeight)
        }

        // The template goes over the photos, so the photos only show through its transparent
        // regions.
        canvas.drawBitmap(templateBitmap, 0f, 0f, null)

        if (state.watermarkScope == PreviewWatermarkScope.FULL) {
            drawWatermark(canvas, regions, backgroundBitmap, cutoutWidth, cutoutHeight)
        }

        val fillFullRegion = state.singlePhotoFill || state.advancedBackgroundEnabled
        val pageLocalAnnotations = state.annotations
        val annotatedRegions = pageAssignments.mapNotNull { assignment ->
            val region = regions.getOrNull(assignment.regionIdx) ?: return@mapNotNull null
            // Annotation slot index: one slot per page when the photo fills the full region,
            // otherwise one per region. With 3 regions, page 2 region 1 gives 2 * 3 + 1 = 7.
            RectF(region.bounds) to (if (fillFullRegion) {
                pageIndex
            } else {
                pageIndex * regions.size + assignment.regionIdx
            })
        }
        AnnotationRenderer.draw(
            canvas = canvas,
            width = cutoutWidth,
            height = cutoutHeight,
            layerState = pageLocalAnnotations,
            sheetIndex = pageIndex,
            photoRegions = annotatedRegions,
        )
        return firstBitmap
    }

    private fun drawTiledWatermark(
        canvas: Canvas,
        watermark: Bitmap,
        bounds: RectF,
        paint: Paint,
        scalePercent: Int,
    ) {
        // Clamped to 50–200%. For a 200×100 watermark in a 400×300 region: baseSize 100,
        // regionSize 300, tileScale 3, so at 100% each tile is 600×300.
        val scale = scalePercent.coerceIn(50, 200) / 100f
        val baseSize = min(watermark.width, watermark.height).coerceAtLeast(1)
        val regionSize = min(bounds.width(), bounds.height()).coerceAtLeast(1f)
        val tileScale = regionSize / baseSize.toFloat()
        val tileWidth = (watermark.width * tileScale * scale).coerceAtLeast(1f)
        val tileHeight = (watermark.height * tileScale * scale).coerceAtLeast(1f)

        // Start from a centered tile and step back until the grid covers the top-left edge.
        var startX = bounds.left + (bounds.width() - tileWidth) / 2f
        var startY = bounds.top + (bounds.height() - tileHeight) / 2f
        while (startX > bounds.left) startX -= tileWidth
        while (startY > bounds.top) startY -= tileHeight

        // Save and restore keep the clip from leaking into later drawing.
        canvas.save()
        canvas.clipRect(bounds)

        var y = startY
        while (y < bounds.bottom) {
            var x = startX
            while (x < bounds.right) {
                val target = RectF(x, y, x + tileWidth, y + tileHeight)
                canvas.drawBitmap(watermark, null, target, paint)
                x += tileWidth
            }
            y += tileHeight
        }

        canvas.restore()
    }

    private fun drawWatermark(
        canvas: Canvas,
        regions: List<TransparentRegion>,
        backgroundBitmap: Bitmap?,
        width: Int = canvas.width,
        height: Int = canvas.height,
    ) {
        val state = _state.value
        WatermarkRenderer.draw(
            canvas,
            WatermarkParams(
                state.watermarkBitmap,
                state.watermarkEnabled,
                state.watermarkScope,
                state.watermarkBlendMode,
                state.watermarkOpacity,
                state.watermarkScale,
            ),
            regions,
            backgroundBitmap,
            width,
            height,
        )
    }

    internal suspend fun ensureResultFilesForExport(context: Context): List<File> {
        val current = _state.value
        val template = current.templateBitmap ?: return emptyList()
        val pageAssignments = current.pageAssignments

        if (pageAssignments.isEmpty()) {
            return current.resultPageFiles.filter { it.exists() }
        }

        // Validation runs before the reuse check, so stale sources fail even when cached page
        // files still exist.
        validatePreviewSources(context, current)

        val cacheDir = getResultCacheDir()
        cacheDir.mkdirs()
        // Cached files are reused only when there is exactly one per page and all still exist;
        // otherwise every page is rendered again.
        val reusableFiles = current.resultPageFiles.takeIf {
            it.size == pageAssignments.size && it.all(File::exists)
        }
        if (reusableFiles != null) {
            return reusableFiles
        }

        return renderOriginalResultFiles(context, template, pageAssignments, cacheDir, current)
    }

    internal fun ensureTemplateFitsDeviceMemory(context: Context, width: Int, height: Int) {
        if (width <= 0 || height <= 0) {
            throw IllegalArgumentException("模板尺寸异常: ${width}×${height}")
        }

        val memoryProfile = getMemoryProfile(context)
        // For a 4000×3000 template: 12,000,000 px * 4 = 48,000,000 bytes, which is 45 MB after
        // truncation, doubled to 90 MB. With largeMemoryClass 512 the limit is (512 *
        // 0.72).toInt() = 368 MB.
        val requiredPageMb = estimatePreviewPageTaskMb(width.toLong() * height)
        val safeLimitMb = max(1, (memoryProfile.performanceClassMb * MAX_TEMPLATE_BITMAP_MEMORY_RATIO).toInt())

        if (requiredPageMb > safeLimitMb) {
            throw IllegalArgumentException(
                "模板 ${width}×${height} 解码后预计占用约 ${requiredPageMb}MB，" +
                    "当前设备内存档位 ${memoryProfile.memoryClassMb}MB，为保证原画质输出已停止处理。" +
                    "请换更高内存设备或使用尺寸更小的模板",
            )
        }
    }

    private fun estimateDecodedPhotoBytes(
        pageAssignments: List<RegionAssignment>,
        photos: Map<Uri, PhotoImage>,
        state: PreviewMachineState,
    ): Long {
        // Each URI is counted once, sized by its first assignment; later assignments of the same
        // photo add nothing.
        val seen = HashSet<Uri>(pageAssignments.size)
        var total = 0L
        for (assignment in pageAssignments) {
            if (!seen.add(assignment.photoUri)) continue
            val image = photos[assignment.photoUri] ?: continue
            val decodeSize = if (state.advancedBackgroundEnabled) {
                max(image.width, image.height).toFloat()
            } else {
                val region = state.regions.getOrNull(assignment.regionIdx)
                if (region != null) {
                    calculatePreviewPhotoDecodeMaxDim(image, region).toFloat()
                } else {
                    max(image.width, image.height).toFloat()
                }
            }
            // The scale never exceeds 1, so the estimate never assumes upsampling; the longest
            // edge is floored at 1 to avoid dividing by zero.
            val scale = minOf(1f, decodeSize / max(image.width, image.height).coerceAtLeast(1))
            val width = (image.width * scale).toInt().coerceAtLeast(1)
            val height = (image.height * scale).toInt().coerceAtLeast(1)
            total += width.toLong().coerceAtLeast(1L) * height.toLong().coerceAtLeast(1L) * BYTES_PER_PIXEL
        }
        return total
    }

    private fun estimatePreviewPageTaskMb(pixels: Long): Int {
        // Integer division truncates, and the result is floored at 1 MB before doubling, so the
        // smallest value is 2.
        val pageMb = ((pixels * BYTES_PER_PIXEL) / 1_048_576L).toInt().coerceAtLeast(1)
        return pageMb * 2
    }

    internal fun estimatePreviewTaskMemory(
        pageAssignments: List<RegionAssignment>,
        photos: Map<Uri, PhotoImage>,
        templateBitmap: Bitmap,
        state: PreviewMachineState,
    ): MemoryEstimate {
        val baseBytes = templateBitmap.width.toLong().coerceAtLeast(1L) *
            templateBitmap.height.toLong().coerceAtLeast(1L) *
            BYTES_PER_PIXEL
        val photoBytes = estimateDecodedPhotoBytes(pageAssignments, photos, state)

       // The advanced-background output takes the first photo's size, or the template's, times
       // outputScale clamped to 50–300%. A 3000×2000 photo at 150% gives 4500×3000 * 4 =
       // 54,000,000 bytes.
       val resultBytes = if (state.advancedBackgroundEnabled) {
           val firstImage = pageAssignments.firstOrNull()?.let { photos[it.photoUri] }
           val scale = state.outputScale.coerceIn(50, 300) / 100f
           val w = ((firstImage?.width ?: templateBitmap.width) * scale).toInt().coerceAtLeast(1)
           val h = ((firstImage?.height ?: templateBitmap.height) * scale).toInt().coerceAtLeast(1)
           w.toLong().coerceAtLeast(1L) * h.toLong().coerceAtLeast(1L) * BYTES_PER_PIXEL
       } else baseBytes

       val blurBytes = if (state.advancedBackgroundEnabled && state.backgroundBlurEnabled && state.backgroundBlurRadius > 0) {
           resultBytes * 2
       } else 0L

       val watermarkBytes = if (state.advancedBackgroundEnabled && state.watermarkEnabled &&
           state.watermarkOpacity > 0f && state.watermarkScope == PreviewWatermarkScope.FULL) baseBytes else 0L

       val safetyCopies = if (state.advancedBackgroundEnabled) 4 else 2

       return MemoryEstimate(
           bytes = resultBytes * safetyCopies + baseBytes + photoBytes + blurBytes + watermarkBytes,
           label = "preview-page",
       )
    }

    private fun getMemoryProfile(context: Context): MemoryProfile {
        // Without an ActivityManager, the VM heap limit in MB stands in for both memory classes.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memoryClassMb = activityManager?.memoryClass
            ?: (Runtime.getRuntime().maxMemory() / (1024L * 1024L)).toInt()
        val performanceClassMb = activityManager?.largeMemoryClass ?: memoryClassMb
        return MemoryProfile(memoryClassMb, performanceClassMb)
    }

    private fun isReferencedByState(bitmap: Bitmap): Boolean {
        val current = _state.value
        // Compares by identity, not equals, against every bitmap the state holds.
        return current.templateBitmap === bitmap ||
            current.backgroundBitmap === bitmap ||
            current.backgroundThumbnail === bitmap ||
            current.watermarkBitmap === bitmap ||
            current.watermarkThumbnail === bitmap ||
            current.previewFullBitmap === bitmap ||
            current.resultThumbnails.any { it === bitmap } ||
            current.photos.any { it.thumbnail === bitmap }
    }

    internal fun getResultCacheDir(): File =
        File(getApplication<Application>().cacheDir, "preview_results").apply { mkdirs() }

    private suspend fun loadPhotosInParallel(
        context: Context,
        uris: List<Uri>,
        prefix: String,
    ): List<PhotoImage> {
        // The semaphore caps concurrent loads. Failed loads become null and are dropped, so the
        // result can be shorter than uris but keeps their order.
        val semaphore = Semaphore(calculateImportParallelism(uris.size))
        return coroutineScope {
            uris.map { uri ->
                async {
                    semaphore.withPermit { runCatching { FileUtils.loadPhotoImage(context, uri, prefix) }.getOrNull() }
                }
            }.awaitAll().filterNotNull()
        }
    }

    private fun loadPreviewBitmap(file: File, maxDim: Int = MAX_EXPORT_DIM): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        val w = bounds.outWidth
        val h = bounds.outHeight
        // The bounds-only decode reports non-positive sizes for unreadable files, so those return
        // null.
        if (w <= 0 || h <= 0) return null

        var sample = 1
        // Doubles the power-of-two sample until both sides fit. 9000×6000 with maxDim 4096 gives
        // sample 4, which is 2250×1500.
        while (w / sample > maxDim || h / sample > maxDim) sample *= 2
        return BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            },
        )
    }

    private suspend fun prepareAssignedPhotoLeases(
        context: Context,
        pageAssignments: List<RegionAssignment>,
        photos: Map<Uri, PhotoImage>,
        regions: List<TransparentRegion>,
        bitmapCache: PreviewRenderBitmapCache,
        preferFullResolution: Boolean,
    ): Pair<Map<Uri, Bitmap>, List<CloseableBitmapResult>> {
        // One request per URI, keeping the largest maxDim among its regions. Insertion order
        // follows the first assignment seen.
        val requestedByUri = linkedMapOf<Uri, Pair<PhotoImage, Int>>()
        for (assignment in pageAssignments) {
            val region = regions.getOrNull(assignment.regionIdx) ?: continue
            val image = photos[assignment.photoUri] ?: continue
            // Full resolution asks for at least the photo's native longest edge.
            val maxDim = if (preferFullResolution) {
                max(
                    calculatePreviewPhotoDecodeMaxDim(image, region),
                    max(image.width, image.height),
                )
            } else {
                calculatePreviewPhotoDecodeMaxDim(image, region)
            }
            val current = requestedByUri[assignment.photoUri]
            if (current == null || maxDim > current.second) {
                requestedByUri[assignment.photoUri] = image to maxDim
            }
        }

        val bitmaps = linkedMapOf<Uri, Bitmap>()
        val leases = mutableListOf<CloseableBitmapResult>()
        try {
            for ((uri, request) in requestedByUri) {
                val lease = bitmapCache.get(context, request.first, request.second)
                leases.add(lease)
                bitmaps[uri] = lease.reference.bitmap
            }
            return bitmaps to leases
        } catch (error: Throwable) {
            for (lease in leases) {
                lease.close()
            }
            throw error
        }
    }
}
