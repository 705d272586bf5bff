package cn.quarovex.ly.ui.previewmachine

import cache.BitmapLease
import cache.LeasedBitmapCache
import cn.quarovex.ly.util.AppLogger3
import common.AnnotationLoader
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.core.graphics.createBitmap
import androidx.core.graphics.scale
import androidx.lifecycle.AndroidViewModel
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class PreviewMachineViewModel(application: Application) : AndroidViewModel(application) {

    private var detectJob: Job? = null

    private val _state = MutableStateFlow(PreviewMachineState())

    val state: StateFlow<PreviewMachineState> = _state.asStateFlow()

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * This runs before rerenderJobs below is initialised, because Kotlin initialises members in
     * declaration order. restoreSettings must not touch rerenderJobs.
     */
    init {
        restoreSettings()
    }

    private val rerenderJobs = mutableMapOf<Int, Job>()

    private fun buildPreviewParallelismNotice(context: Context, parallelism: Int, taskCount: Int): String? {
        // A single task gets no notice.
        if (taskCount <= 1) return null
        val memoryProfile = getMemoryProfile(context)
        return if (parallelism <= 1) {
            "当前设备内存档位 ${memoryProfile.memoryClassMb}MB，本次按 1 个任务生成以避免大图崩溃"
        } else {
            "预览机已按设备内存启用 $parallelism 路并发生成"
        }
    }

    private fun buildSourceExportBytes(): ByteArray {
        val annotations = _state.value.annotations

        // The default annotation font is included too. Null paths are dropped, and each file is
        // embedded only once.
        val usedFontPaths = (annotations.items
            .map { it.style.fontPath } + annotations.config.defaultAnnotation.style.fontPath)
            .filterNotNull()
            .distinct()

        val embeddedFonts = JSONObject()

        usedFontPaths.forEach { fontPath ->

            val file =
                File(fontPath)

            // Any unreadable or oversized font aborts the whole export with
            // IllegalArgumentException.
            require(
                file.isFile &&
                        file.length() <= 32L * MB
            ) {
                "字体文件不可读取或大于 32MB，请重新选择字体"
            }

            // 只是校验字体是否有效
            Typeface.createFromFile(file)

            // Fonts are keyed by their original path, and NO_WRAP keeps each Base64 value a single
            // line.
            embeddedFonts.put(
                fontPath,
                Base64.encodeToString(
                    file.readBytes(),
                    Base64.NO_WRAP
                )
            )
        }

        val annotationsJson =
            JSONObject(
                AnnotationLoader.toJson(annotations)
            ).put(
                "fonts",
                embeddedFonts
            ).toString()

        // Arguments are positional and must follow the PreviewMachineConfig parameter order. Enums
        // are stored by name, so renaming a constant changes the stored value.
        val encoded = PreviewMachineConfigCodec.encode(
            PreviewMachineConfig(
                annotationsJson,
                _state.value.templateBitmap,
                null,
                _state.value.advancedBackgroundEnabled,
                _state.value.backgroundBlurEnabled,
                _state.value.backgroundBlurRadius,
                _state.value.outputScale,
                _state.value.previewGroupScale,
                _state.value.previewGroupOffsetX,
                _state.value.previewGroupOffsetY,
                _state.value.useBackgroundAsRegionFill,
                _state.value.watermarkBitmap,
                _state.value.watermarkEnabled,
                _state.value.watermarkScope.name,
                _state.value.watermarkBlendMode.name,
                _state.value.watermarkOpacity,
                _state.value.watermarkScale,
                _state.value.alphaThreshold,
                _state.value.minArea,
                _state.value.regionExpandPx,
                _state.value.forceSingleRegion,
                _state.value.singlePhotoFill,
                _state.value.exportMode.name
            )
        )

        val bytes = AppLogger3.toBytes(encoded)

        return bytes
    }

    private fun calculateFileSaveParallelism(fileCount: Int): Int {
        // Example: ten files with a 384 MB memory class and 8 cores gives min(10, 3, 8) = 3.
        if (fileCount <= 1) return 1
        val memoryProfile = getMemoryProfile(getApplication<Application>())
        val memoryLimit = when {
            memoryProfile.memoryClassMb <= LOW_MEMORY_CLASS_MB -> 2
            memoryProfile.memoryClassMb <= MID_MEMORY_CLASS_MB -> 3
            else -> 4
        }
        // Processor count is floored at 2, so single-core reports still allow two saves when
        // memory permits.
        val processors = Runtime.getRuntime().availableProcessors().coerceAtLeast(2)
        return minOf(fileCount, minOf(memoryLimit, processors))
    }

    private fun calculateImportParallelism(photoCount: Int): Int {
        if (photoCount <= 1) return 1
        val memoryProfile = getMemoryProfile(getApplication<Application>())
        val memoryLimit = when {
            memoryProfile.memoryClassMb <= LOW_MEMORY_CLASS_MB -> 1
            memoryProfile.memoryClassMb <= MID_MEMORY_CLASS_MB -> 2
            memoryProfile.performanceClassMb >= HIGH_MEMORY_CLASS_MB -> MAX_IMPORT_PARALLELISM
            else -> 3
        }
        val processors = Runtime.getRuntime().availableProcessors().coerceAtLeast(2)
        return minOf(photoCount, minOf(processors, memoryLimit))
    }

    private fun calculatePreviewGenerateParallelism(context: Context, pageCount: Int, template: Bitmap): Int {
        if (pageCount <= 1) return 1
        val memoryProfile = getMemoryProfile(context)
        val pageTaskMb = estimatePreviewPageTaskMb(template.width.toLong() * template.height)
        // A low memory class always yields a single task, whatever the page size.
        if (memoryProfile.memoryClassMb <= LOW_MEMORY_CLASS_MB) return 1
        val memoryFraction = when {
            memoryProfile.performanceClassMb >= VERY_HIGH_MEMORY_CLASS_MB -> HIGH_END_PARALLEL_MEMORY_FRACTION
            memoryProfile.performanceClassMb >= HIGH_MEMORY_CLASS_MB -> MID_HIGH_PARALLEL_MEMORY_FRACTION
            else -> PARALLEL_MEMORY_FRACTION
        }
        // Example: a performance class of 512 MB uses fraction 0.68, giving a 348 MB budget and
        // 348 / 56 = 6 tasks.
        val budgetMb = (memoryProfile.performanceClassMb * memoryFraction).toInt()
        var memoryLimit = (budgetMb.coerceAtLeast(1) / pageTaskMb.coerceAtLeast(1)).coerceAtLeast(1)
        val processors = Runtime.getRuntime().availableProcessors().coerceIn(2, MAX_GENERATE_PARALLELISM)
        // Order matters here. A device with a high performance class keeps its computed limit, or
        // at least 3 or 4, even when its memory class is 384 MB or less. Only otherwise does a mid
        // memory class force one task.
        when {
            memoryProfile.performanceClassMb >= VERY_HIGH_MEMORY_CLASS_MB -> memoryLimit = maxOf(4, memoryLimit)
            memoryProfile.performanceClassMb >= HIGH_MEMORY_CLASS_MB -> memoryLimit = maxOf(3, memoryLimit)
            memoryProfile.memoryClassMb <= MID_MEMORY_CLASS_MB -> memoryLimit = 1
        }
        return minOf(pageCount, minOf(processors, memoryLimit)).coerceAtLeast(1)
    }

    private fun calculatePreviewPhotoDecodeMaxDim(photo: PhotoImage, region: TransparentRegion): Int {
        val photoMaxDim = maxOf(photo.width, photo.height).coerceAtLeast(1)
        val regionMaxDim = maxOf(region.bounds.width(), region.bounds.height()).coerceAtLeast(1)
        // Example: a 4000 px photo in a 600 px region decodes at 1200 px. The 512 floor only
        // lowers the sample size; it never upscales.
        return minOf(photoMaxDim, regionMaxDim * DECODE_OVERSAMPLE).coerceAtLeast(512)
    }

    // 按每条约 8MB 的像素缓冲计算分条高度
    private fun calculatePreviewStripHeight(width: Int): Int {
        val rowBytes = (width.coerceAtLeast(1) * BYTES_PER_ARGB_PIXEL).coerceAtLeast(1L)
        // Example: width 4000 gives 16,000 bytes per row, and 8 MB divided by that is 524 rows,
        // clamped to 256. Very wide pages never go below 16 rows per strip.
        return (8L * MB / rowBytes).toInt().coerceIn(16, 256).coerceAtLeast(1)
    }

    /**
     * 从 Bitmap 生成缩略图
     */
    private fun createThumbnail(bitmap: Bitmap, maxDim: Int): Bitmap {
        val scale = maxDim.toFloat() / maxOf(bitmap.width, bitmap.height)
        if (scale >= 1f) {
            // Returns a copy rather than the input even when no scaling is needed, so the caller
            // owns a separate bitmap. A null config falls back to ARGB_8888.
            return bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)
        }
        val w = (bitmap.width * scale).toInt().coerceAtLeast(1)
        val h = (bitmap.height * scale).toInt().coerceAtLeast(1)
        return bitmap.scale(w, h)
    }

    private fun estimatePreviewPageTaskMb(pagePixels: Long): Int {
        // Counts one byte per pixel for the page plus four bytes per pixel of working buffer.
        // Example: 4000×3000 gives 11 + 45 = 56 MB per task.
        val page = (pagePixels / MB).toInt().coerceAtLeast(1)
        val working = (pagePixels * BYTES_PER_ARGB_PIXEL / MB).toInt().coerceAtLeast(1)
        return page + working
    }

    private fun scheduleRecycle(bitmap: Bitmap?) {
        if (bitmap == null) return
        // Recycling is deferred on the main looper. The isRecycled check makes a second schedule
        // for the same bitmap harmless.
        mainHandler.postDelayed({
            if (!bitmap.isRecycled) bitmap.recycle()
        }, BITMAP_RECYCLE_DELAY_MS)
    }

    private fun scheduleRecycle(bitmaps: Iterable<Bitmap>) {
        bitmaps.forEach(::scheduleRecycle)
    }

    private fun createFullWatermarkCacheIfNeeded(width: Int, height: Int): Bitmap? {
        val current = _state.value
        val watermark = current.watermarkBitmap ?: return null
        // Yields null unless a watermark exists, is enabled, has opacity above zero and uses the
        // FULL scope.
        if (!current.watermarkEnabled || current.watermarkOpacity <= 0f || current.watermarkScope != PreviewWatermarkScope.FULL) {
            return null
        }
        return createBitmap(width, height).also { result ->
            val layer = Canvas(result)
            drawTiledWatermark(
                layer,
                watermark,
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
                current.watermarkScale
            )
        }
    }

    private fun createFullWatermarkCacheIfUseful(
        width: Int,
        height: Int,
        state: PreviewMachineState
    ): Bitmap? {
        // The full-size watermark layer is built only when the advanced background is on.
        if (!state.advancedBackgroundEnabled) return null
        return createFullWatermarkCacheIfNeeded(width, height)
    }

    private fun drawCoverBitmap(canvas: Canvas, bitmap: Bitmap, dst: RectF, paint: Paint) {
        val bitmapWidth = bitmap.width.toFloat()
        val bitmapHeight = bitmap.height.toFloat()
        // The larger scale factor fills dst completely and crops the overflow. Example: 200×100
        // into 100×100 scales by 1 and starts 50 px left of dst.
        val scale = maxOf(dst.width() / bitmapWidth, dst.height() / bitmapHeight)
        val scaledWidth = bitmapWidth * scale
        val scaledHeight = bitmapHeight * scale
        val left = (dst.width() - scaledWidth) / 2f + dst.left
        val top = (dst.height() - scaledHeight) / 2f + dst.top
        canvas.save()
        canvas.clipRect(dst)
        canvas.drawBitmap(bitmap, null, RectF(left, top, scaledWidth + left, scaledHeight + top), paint)
        canvas.restore()
    }

    private fun drawCoverWithOffset(
        canvas: Canvas,
        bitmap: Bitmap,
        region: TransparentRegion,
        offsetX: Float,
        offsetY: Float
    ) {
        val dst = RectF(region.bounds)
        val bitmapWidth = bitmap.width.toFloat()
        val bitmapHeight = bitmap.height.toFloat()
        val width = dst.width()
        val height = dst.height()
        val scale = maxOf(width / bitmapWidth, height / bitmapHeight)
        val scaledWidth = bitmapWidth * scale
        val scaledHeight = bitmapHeight * scale
        // 偏移量不能超出图片覆盖区域的溢出部分
        val maxOffsetX = ((scaledWidth - width) / 2f).coerceAtLeast(0f)
        val maxOffsetY = ((scaledHeight - height) / 2f).coerceAtLeast(0f)
        val clampedX = offsetX.coerceIn(-maxOffsetX, maxOffsetX)
        val clampedY = offsetY.coerceIn(-maxOffsetY, maxOffsetY)
        val left = (width - scaledWidth) / 2f + dst.left + clampedX
        val top = (height - scaledHeight) / 2f + dst.top + clampedY
        // The separate layer makes the DST_IN mask cut only the photo, not what is already on the
        // canvas.
        val saveCount = canvas.saveLayer(dst, null)
        canvas.drawBitmap(bitmap, null, RectF(left, top, scaledWidth + left, scaledHeight + top), null)
        val alphaMask = region.alphaMask
        if (alphaMask != null) {
            val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
            canvas.drawBitmap(alphaMask.bitmap(), null, dst, maskPaint)
        }
        canvas.restoreToCount(saveCount)
    }

    private suspend fun drawPreviewContent(
        context: Context,
        canvas: Canvas,
        width: Int,
        assigned: List<RegionAssignment>,
        transforms: Map<Long, Pair<Float, Float>>,
        template: Bitmap?,
        bitmapCache: PreviewRenderBitmapCache,
        photoById: Map<Uri, PhotoImage>,
        backgroundAssets: Map<Uri, Bitmap>,
        regions: List<TransparentRegion>,
        fullWatermark: Bitmap?,
        pageIndex: Int,
        totalPages: Int
    ): Bitmap {
        val prepared = prepareAssignedPhotoLeases(
            context,
            assigned,
            photoById,
            regions,
            bitmapCache,
            _state.value.advancedBackgroundEnabled
        )
        // Leases are closed in finally, so they are released even if drawing throws or the
        // coroutine is cancelled.
        return try {
            drawPreviewContentWithLoadedPhotos(
                canvas,
                width,
                assigned,
                transforms,
                template,
                photoById,
                prepared.first,
                regions,
                fullWatermark,
                pageIndex,
                totalPages
            )
        } finally {
            prepared.second.forEach { lease -> lease.close() }
        }
    }

    class PreviewRenderBitmapCache(maxSizeBytes: Long) {
        private val cache = LeasedBitmapCache(maxSizeBytes)

        suspend fun get(context: Context, photo: PhotoImage, sourceMaxDim: Int): BitmapLease? {
            // The key includes the decode size, so the same photo requested at two sizes is cached
            // and decoded twice.
            val key = "${photo.uri}|$sourceMaxDim"
            return cache.getOrLoad(key) {
                val longSide = maxOf(photo.width, photo.height)
                var sampleSize = 1
                // Doubles the sample size only while halving again would still leave the long side
                // at or above sourceMaxDim, so the decode is never smaller than requested.
                // Example: long side 4000 and max 1000 gives sample size 4 (about 1000 px). A max
                // of zero or less decodes at full size.
                while (sourceMaxDim > 0 && longSide / (sampleSize * 2) >= sourceMaxDim) {
                    sampleSize *= 2
                }
                val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
                context.contentResolver.openInputStream(photo.uri)?.use { input ->
                    BitmapFactory.decodeStream(input, null, options)
                }
            }
        }

        suspend fun clear() {
            cache.clear()
        }
    }

    internal fun diagnosticContext(): String {
        val current = _state.value
        return "photos=${current.photos.size} regions=${current.regions.size} pages=${current.pageAssignments.size} " +
            "cachedPages=${current.resultPageFiles.size} template=${current.templateBitmap?.width}x${current.templateBitmap?.height} " +
            "outputScale=${current.outputScale} advancedBackground=${current.advancedBackgroundEnabled} " +
            "mode=${current.exportMode} stage=${current.progressText} progress=${current.progress}"
    }

    companion object {
        private const val PARALLEL_MEMORY_FRACTION = 0.55f
        private const val MID_HIGH_PARALLEL_MEMORY_FRACTION = 0.68f
        private const val HIGH_END_PARALLEL_MEMORY_FRACTION = 0.78f
        private const val MAX_PREVIEW_MEMORY_FRACTION = 0.72f

        // 预览生成设置的固定 parallelism 上限。
        private const val MAX_GENERATE_PARALLELISM = 8
        private const val MAX_IMPORT_PARALLELISM = 4
        private const val PREVIEW_PAGE_PEAK_LAYER_COUNT = 2

        private const val DECODE_OVERSAMPLE = 2
        private const val BITMAP_RECYCLE_DELAY_MS = 1_000L
        private const val ADVANCED_BACKGROUND_BLUR_WORK_MAX_DIM = 2_048
        private const val MB = 1024L * 1024L
        private const val BYTES_PER_ARGB_PIXEL = 4L
        private const val PREVIEW_SOURCE_CACHE_DIR = "uri_cache/preview_machine"
        private const val SOURCE_FILE_EXTENSION = "xtylj"
        private const val SOURCE_FILE_MIME_TYPE = "application/octet-stream"
        private const val T = "preview_machine"
        private const val DETECT_MAX_DIM = 1_280
        private const val THUMBNAIL_SIZE = 512
        private const val LOW_MEMORY_CLASS_MB = 256
        private const val MID_MEMORY_CLASS_MB = 384
        private const val HIGH_MEMORY_CLASS_MB = 512
        private const val VERY_HIGH_MEMORY_CLASS_MB = 1024
    }
}
