/*
 * Places user photos into the transparent windows of a template bitmap, layers an optional
 * background, tiled watermark and annotations, and writes each page as a PNG in the app cache plus
 * a thumbnail for the screen. All screen data sits in one immutable PreviewMachineState inside a
 * MutableStateFlow; each action replaces it via update or getAndUpdate, and bitmaps leaving the
 * state are recycled a second later. Pages render through renderPreviewAssignmentsWithFallback,
 * renderPreviewAssignments and renderPage, either streamed in strips or drawn whole. Device memory
 * class sets parallelism, and settings persist in shared preferences under preview_machine: keys.
 */
package cn.quarovex.ly.ui.previewmachine

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.core.graphics.createBitmap
import androidx.core.graphics.scale
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import annotations.AnnotationLoader
import cn.quarovex.ly.util.AppUtils
import cn.quarovex.ly.util.BitmapLoader
import cn.quarovex.ly.util.ErrorReporter
import cn.quarovex.ly.util.ExportNaming
import cn.quarovex.ly.util.LicenseManager
import cn.quarovex.ly.util.MediaExport
import drawing.AnnotationRenderer
import export.ExportMode
import export.SourceFileOptions
import imaging.StreamingPngWriter
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import memory.BitmapLoadCache
import memory.CloseableBitmapResult
import memory.MemoryEstimate
import memory.MemoryPolicies
import memory.MemoryScheduler
import model.AnnotationBundle
import org.json.JSONObject
import overlay.WatermarkParams
import overlay.WatermarkRenderer

/**
 * Subdirectory of filesDir passed to AnnotationLoader.load as the font directory, both when
 * settings are restored and when a configuration file is imported.
 */
private const val PREVIEW_MACHINE_FONT_DIR = "preview_annotation_fonts"

// Packs x into the high 32 bits and y into the low 32 bits.
internal fun offsetKey(x: Int, y: Int): Long {
    // The mask keeps a negative y from sign-extending into the high half: offsetKey(2, 3) gives 2
    // × 4294967296 + 3 = 8589934595, and offsetKey(1, -1) gives 4294967296 + 4294967295 =
    // 8589934591. The keys index regionOffsets by page index and region index.
    return (x.toLong() shl 32) or (y.toLong() and 4294967295L)
}

/**
 * Owns every bitmap and cached page file that the state points at: replaced bitmaps go through
 * scheduleRecycle, result files are deleted when results are dropped, and onCleared releases
 * whatever remains. Public actions launch their work in viewModelScope and report failures through
 * errorMsg or noticeMsg instead of throwing.
 */
class PreviewMachineViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Holds the running region detection so that a newer redetectRegions call can cancel it before
     * starting its own.
     */
    private var detectJob: Job? = null

    /**
     * The single writable state; concurrent writers use update or getAndUpdate, whose blocks are
     * compare-and-set loops that can run more than once, so allocations and file work are kept
     * outside those blocks.
     */
    internal val _state = MutableStateFlow(PreviewMachineState())

    /**
     * Read-only view that the screen collects.
     */
    val state: StateFlow<PreviewMachineState> = _state.asStateFlow()

    /**
     * Main-looper handler on which scheduleRecycle posts its delayed recycle calls.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        // restoreSettings writes _state, which is declared above this block and already set;
        // fields declared below it, such as rerenderJobs, are still unset while it runs.
        restoreSettings()
    }

    /**
     * Pending debounced re-render per page index; scheduleRerender cancels the entry for the same
     * index before storing a new job.
     */
    internal val rerenderJobs = mutableMapOf<Int, Job>()

    /**
     * Returns null when there is at most one task, so no notice is shown; otherwise the text
     * reports either the drop to one task together with the memory class, or the number of
     * concurrent renders chosen.
     */
    internal fun buildPreviewParallelismNotice(context: Context, parallelism: Int, taskCount: Int): String? {
        if (taskCount <= 1) return null
        val memoryProfile = getMemoryProfile(context)
        return if (parallelism <= 1) {
            "当前设备内存档位 ${memoryProfile.memoryClassMb}MB，本次按 1 个任务生成以避免大图崩溃"
        } else {
            "预览机已按设备内存启用 $parallelism 路并发生成"
        }
    }

    /**
     * Serializes the current setup: every font referenced by the annotation items or the default
     * annotation style is read from disk and embedded in the annotation JSON, and that JSON
     * travels with the template, watermark and all layout settings through
     * PreviewMachineConfigCodec. A font that is missing, not a regular file, larger than 32 MB or
     * not loadable by Typeface aborts the whole export with an exception.
     */
    private fun buildSourceExportBytes(): ByteArray {
        val annotations = _state.value.annotations

        // Null font paths mean the style has no custom font; distinct makes a font shared by
        // several items get embedded only once.
        val usedFontPaths = (annotations.items
            .map { it.style.fontPath } + annotations.config.defaultAnnotation.style.fontPath)
            .filterNotNull()
            .distinct()

        val embeddedFonts = JSONObject()

        usedFontPaths.forEach { fontPath ->

            val file =
                File(fontPath)

            // require throws IllegalArgumentException carrying the message below; 32 × MB is
            // 33,554,432 bytes.
            require(
                file.isFile &&
                        file.length() <= 32L * MB
            ) {
                "字体文件不可读取或大于 32MB，请重新选择字体"
            }

            // 只是校验字体是否有效
            Typeface.createFromFile(file)

            // Keys are the font paths exactly as stored in the styles, each mapped to the file's
            // Base64 text without line breaks (NO_WRAP).
            embeddedFonts.put(
                fontPath,
                Base64.encodeToString(
                    file.readBytes(),
                    Base64.NO_WRAP
                )
            )
        }

        // The fonts object is merged into the JSON produced by AnnotationLoader.toJson, so the
        // annotations and their font data travel as one string.
        val annotationsJson =
            JSONObject(
                AnnotationLoader.toJson(annotations)
            ).put(
                "fonts",
                embeddedFonts
            ).toString()

        // Arguments are positional, so their order has to match the PreviewMachineConfig
        // constructor; enums are stored by name, which importConfig turns back with valueOf and a
        // fallback.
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

        // AppUtils.toBytes turns the encoded text into the bytes written to the export file;
        // importConfig reverses this with AppUtils.bytesToText before decoding.
        return AppUtils.toBytes(encoded)
    }

    /**
     * Limits concurrent album saves by memory class and core count: 256 MB or less allows 2, up to
     * 384 MB allows 3, above that 4, and the result never exceeds the file count. With 10 files, a
     * 512 MB class and 8 cores the result is min(10, min(4, 8)) = 4.
     */
    private fun calculateFileSaveParallelism(fileCount: Int): Int {
        if (fileCount <= 1) return 1
        val memoryProfile = getMemoryProfile(getApplication<Application>())
        val memoryLimit = when {
            memoryProfile.memoryClassMb <= LOW_MEMORY_CLASS_MB -> 2
            memoryProfile.memoryClassMb <= MID_MEMORY_CLASS_MB -> 3
            else -> 4
        }
        // At least two processors are assumed, so a single-core report still allows two saves when
        // memory permits.
        val processors = Runtime.getRuntime().availableProcessors().coerceAtLeast(2)
        return minOf(fileCount, minOf(memoryLimit, processors))
    }

    /**
     * Chooses how many photos addPhotos decodes at once: 1 at 256 MB or less, 2 up to 384 MB, 4
     * when the larger class reaches 512 MB, otherwise 3, capped by cores and photo count. A device
     * reporting memoryClass 448 and largeMemoryClass 448 lands on 3; with 6 photos and 8 cores
     * that stays 3.
     */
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

    /**
     * Decides how many preview pages render at once. Low-memory devices return 1 before any
     * budgeting; otherwise a fraction of the performance class is divided by the estimated
     * per-page cost, then floored at 4 or 3 on large classes or forced to 1 on mid classes. The
     * when checks the performance class first, so a device with memoryClass 384 and
     * largeMemoryClass 512 gets a floor of 3 rather than 1.
     */
    internal fun calculatePreviewGenerateParallelism(context: Context, pageCount: Int, template: Bitmap): Int {
        if (pageCount <= 1) return 1
        val memoryProfile = getMemoryProfile(context)
        val pageTaskMb = estimatePreviewPageTaskMb(template.width.toLong() * template.height)
        if (memoryProfile.memoryClassMb <= LOW_MEMORY_CLASS_MB) return 1
        val memoryFraction = when {
            memoryProfile.performanceClassMb >= VERY_HIGH_MEMORY_CLASS_MB -> HIGH_END_PARALLEL_MEMORY_FRACTION
            memoryProfile.performanceClassMb >= HIGH_MEMORY_CLASS_MB -> MID_HIGH_PARALLEL_MEMORY_FRACTION
            else -> PARALLEL_MEMORY_FRACTION
        }
        // Example: a performance class of 512 MB uses fraction 0.68, giving a 348 MB budget and,
        // for 4000×3000 pages of 90 MB each, 348 / 90 = 3 tasks.
        val budgetMb = (memoryProfile.performanceClassMb * memoryFraction).toInt()
        var memoryLimit = (budgetMb.coerceAtLeast(1) / pageTaskMb.coerceAtLeast(1)).coerceAtLeast(1)
        // Cores are clamped to 2..8, so the result never exceeds MAX_GENERATE_PARALLELISM whatever
        // the memory allows.
        val processors = Runtime.getRuntime().availableProcessors().coerceIn(2, MAX_GENERATE_PARALLELISM)
        when {
            memoryProfile.performanceClassMb >= VERY_HIGH_MEMORY_CLASS_MB -> memoryLimit = maxOf(4, memoryLimit)
            memoryProfile.performanceClassMb >= HIGH_MEMORY_CLASS_MB -> memoryLimit = maxOf(3, memoryLimit)
            memoryProfile.memoryClassMb <= MID_MEMORY_CLASS_MB -> memoryLimit = 1
        }
        // Page count caps the result; 3 pages on an 8-core device with a floor of 4 still give 3.
        return minOf(pageCount, minOf(processors, memoryLimit)).coerceAtLeast(1)
    }

    /**
     * Photos are decoded at twice the region's longest edge, never above the photo's own longest
     * edge, but at least 512. A 4000×3000 photo in a 600×400 region decodes at min(4000, 1200) =
     * 1200; in a 100×100 region min(4000, 200) = 200 rises to 512; a 300×200 photo in that 600×400
     * region gets min(300, 1200) = 300, also raised to 512.
     */
    private fun calculatePreviewPhotoDecodeMaxDim(photo: PhotoImage, region: TransparentRegion): Int {
        val photoMaxDim = maxOf(photo.width, photo.height).coerceAtLeast(1)
        val regionMaxDim = maxOf(region.bounds.width(), region.bounds.height()).coerceAtLeast(1)
        return minOf(photoMaxDim, regionMaxDim * DECODE_OVERSAMPLE).coerceAtLeast(512)
    }

    // 按每条约 8MB 的像素缓冲计算分条高度
    private fun calculatePreviewStripHeight(width: Int): Int {
        // A 4000-pixel row takes 16,000 bytes, so 8,388,608 / 16,000 = 524 rows, clamped down to
        // 256; a 40,000-pixel row gives 52 rows, and very wide rows stop at the minimum of 16.
        val rowBytes = (width.coerceAtLeast(1) * BYTES_PER_ARGB_PIXEL).coerceAtLeast(1L)
        return (8L * MB / rowBytes).toInt().coerceIn(16, 256).coerceAtLeast(1)
    }

    /**
     * 从 Bitmap 生成缩略图
     */
    internal fun createThumbnail(bitmap: Bitmap, maxDim: Int): Bitmap {
        // Scales so the longest edge equals maxDim, keeping the aspect ratio; 2048×1024 with
        // maxDim 512 gives scale 0.25 and 512×256. Images already small enough come back as an
        // immutable copy, so the caller may recycle the source in either case without affecting
        // the thumbnail.
        val scale = maxDim.toFloat() / maxOf(bitmap.width, bitmap.height)
        if (scale >= 1f) {
            return bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)
        }
        val w = (bitmap.width * scale).toInt().coerceAtLeast(1)
        val h = (bitmap.height * scale).toInt().coerceAtLeast(1)
        return bitmap.scale(w, h)
    }


    /**
     * Recycling waits BITMAP_RECYCLE_DELAY_MS on the main looper so that a frame still drawing the
     * old bitmap can finish after the state has moved on; null is ignored and an already recycled
     * bitmap is left alone.
     */
    internal fun scheduleRecycle(bitmap: Bitmap?) {
        if (bitmap == null) return
        mainHandler.postDelayed({
            if (!bitmap.isRecycled) bitmap.recycle()
        }, BITMAP_RECYCLE_DELAY_MS)
    }

    /**
     * Schedules each bitmap separately; used for whole thumbnail lists.
     */
    internal fun scheduleRecycle(bitmaps: Iterable<Bitmap>) {
        bitmaps.forEach(::scheduleRecycle)
    }

    /**
     * Builds a template-sized bitmap with the watermark tiled once over the whole page, later
     * handed to WatermarkRenderer as fullWatermark. Returns null unless a watermark is loaded,
     * enabled, above zero opacity and scoped to FULL. The caller owns the result and recycles it
     * when rendering ends.
     */
    private fun createFullWatermarkCacheIfNeeded(width: Int, height: Int): Bitmap? {
        val current = _state.value
        val watermark = current.watermarkBitmap ?: return null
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

    /**
     * Only the advanced-background path gets the prebuilt full watermark; without it this returns
     * null and WatermarkRenderer receives null.
     */
    private fun createFullWatermarkCacheIfUseful(
        width: Int,
        height: Int,
        state: PreviewMachineState
    ): Bitmap? {
        if (!state.advancedBackgroundEnabled) return null
        return createFullWatermarkCacheIfNeeded(width, height)
    }

    /**
     * Center-crop cover fit: the larger of the two scale ratios makes the bitmap fill dst
     * completely, and the clip hides the overflow. A 1000×500 bitmap in a 400×400 dst scales by
     * max(0.4, 0.8) = 0.8 to 800×400 and is drawn from 200 px left of dst.
     */
    private fun drawCoverBitmap(canvas: Canvas, bitmap: Bitmap, dst: RectF, paint: Paint) {
        val bitmapWidth = bitmap.width.toFloat()
        val bitmapHeight = bitmap.height.toFloat()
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

    /**
     * Draws a photo cover-fitted into a region's bounds, panned by the user offset, then cut to
     * the region's shape by its alpha mask. A 1000×500 photo in a 400×400 region becomes 800×400,
     * which allows x offsets of ±200 and no y offset, so a drag to (300, 50) draws at (200, 0).
     */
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
        // The offscreen layer confines DST_IN to this photo; drawn straight onto the canvas, the
        // mask would also erase the background and earlier photos under the region.
        val saveCount = canvas.saveLayer(dst, null)
        canvas.drawBitmap(bitmap, null, RectF(left, top, scaledWidth + left, scaledHeight + top), null)
        val alphaMask = region.alphaMask
        if (alphaMask != null) {
            val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
            // The mask is stretched to dst, so it may be stored smaller than the region;
            // detectTransparentRegions builds it on a downscaled copy.
            canvas.drawBitmap(alphaMask.bitmap(), null, dst, maskPaint)
        }
        canvas.restoreToCount(saveCount)
    }

    /**
     * Gets the photos this page needs as leases from bitmapCache, draws with them, and closes
     * every lease in finally so cache entries are released even when drawing throws. Returns the
     * first photo drawn, which renderPageBitmap uses as the advanced background.
     */
    private suspend fun drawPreviewContent(
        context: Context,
        canvas: Canvas,
        pageIndex: Int,
        assigned: List<RegionAssignment>,
        transforms: Map<Long, Pair<Float, Float>>,
        template: Bitmap,
        bitmapCache: PreviewRenderBitmapCache,
        photoByUri: Map<Uri, PhotoImage>,
        backgroundAssets: Map<Uri, Bitmap>?,
        regions: List<TransparentRegion>,
        fullWatermark: Bitmap?,
        width: Int,
        height: Int
    ): Bitmap? {
        val prepared = prepareAssignedPhotoLeases(
            context,
            assigned,
            photoByUri,
            regions,
            bitmapCache,
            _state.value.advancedBackgroundEnabled
        )
        return try {
            drawPreviewContentWithLoadedPhotos(
                canvas,
                pageIndex,
                assigned,
                transforms,
                template,
                photoByUri,
                prepared.first,
                regions,
                fullWatermark,
                width,
                height
            )
        } finally {
            prepared.second.forEach { lease -> lease.close() }
        }
    }

    /**
     * One-line summary of the current state attached to logs and error reports; with no template
     * the size reads nullxnull.
     */
    internal fun diagnosticContext(): String {
        val current = _state.value
        return "photos=${current.photos.size} regions=${current.regions.size} pages=${current.pageAssignments.size} " +
            "cachedPages=${current.resultPageFiles.size} template=${current.templateBitmap?.width}x${current.templateBitmap?.height} " +
            "outputScale=${current.outputScale} advancedBackground=${current.advancedBackgroundEnabled} " +
            "mode=${current.exportMode} stage=${current.progressText} progress=${current.progress}"
    }


    /**
     * Paints one page in fixed order: background cover, region-filling background, photos,
     * watermark when scoped to regions, template, watermark when scoped to the full page, then
     * annotations. Drawing the template after the photos lets its opaque pixels cover whatever
     * part of the photos lies outside the windows. Watermark, background and annotation settings
     * come from the live state rather than a snapshot. Returns the first photo bitmap in
     * assignment order, or null when none was drawn.
     */
    private fun drawPreviewContentWithLoadedPhotos(
        canvas: Canvas,
        pageIndex: Int,
        pageAssignments: List<RegionAssignment>,
        offsets: Map<Long, Pair<Float, Float>>,
        templateBitmap: Bitmap,
        photos: Map<Uri, PhotoImage>,
        photoBitmaps: Map<Uri, Bitmap>,
        regions: List<TransparentRegion>,
        fullWatermark: Bitmap?,
        cutoutWidth: Int,
        cutoutHeight: Int,
    ): Bitmap? {
        var firstBitmap: Bitmap? = null
        // The picked background is the page's backdrop, so windows without a photo show it; with
        // 背景填充区域 on it also fills each region, under the photos.
        _state.value.backgroundBitmap?.let { background ->
            drawCoverBitmap(canvas, background, RectF(0f, 0f, cutoutWidth.toFloat(), cutoutHeight.toFloat()), Paint(Paint.FILTER_BITMAP_FLAG))
            if (_state.value.useBackgroundAsRegionFill) regions.forEach { drawCoverWithOffset(canvas, background, it, 0f, 0f) }
        }
        for (assignment in pageAssignments) {
            // Assignments pointing at a missing region index or at a photo with no loaded bitmap
            // are skipped instead of failing the page.
            val region = regions.getOrNull(assignment.regionIdx) ?: continue
            val bmp = photoBitmaps[assignment.photoUri] ?: continue
            if (firstBitmap == null) firstBitmap = bmp
            // Offsets are stored per page and region index, so the same photo can sit at different
            // pans on different pages.
            val offset = offsets[offsetKey(pageIndex, assignment.regionIdx)]
            val offsetX = offset?.first ?: 0f
            val offsetY = offset?.second ?: 0f
            drawCoverWithOffset(canvas, bmp, region, offsetX, offsetY)
        }

        val state = _state.value
        // Drawn before the template, this watermark shows only through the transparent windows;
        // the FULL case below comes after the template and so lies over everything except
        // annotations.
        if (state.watermarkScope == PreviewWatermarkScope.TRANSPARENT_REGIONS) {
            drawWatermark(canvas, regions, fullWatermark, cutoutWidth, cutoutHeight)
        }

        // Drawn at the origin without scaling; both callers use a template-sized coordinate space,
        // the strip path by translating its canvas.
        canvas.drawBitmap(templateBitmap, 0f, 0f, null)

        if (state.watermarkScope == PreviewWatermarkScope.FULL) {
            drawWatermark(canvas, regions, fullWatermark, cutoutWidth, cutoutHeight)
        }

        // Each photo region gets an annotation index: with single-photo fill or advanced
        // background it is the page index, otherwise a running index over all regions of all
        // pages. With 3 regions, page 2 region 1 gets 2 × 3 + 1 = 7.
        val fillFullRegion = state.singlePhotoFill || state.advancedBackgroundEnabled
        val annotatedRegions = pageAssignments.mapNotNull { assignment ->
            val region = regions.getOrNull(assignment.regionIdx) ?: return@mapNotNull null
            RectF(region.bounds) to (if (fillFullRegion) {
                pageIndex
            } else {
                pageIndex * regions.size + assignment.regionIdx
            })
        }
        // Annotations go last, above the template and watermark, and receive each photo region's
        // rectangle paired with its index.
        AnnotationRenderer.draw(
            canvas = canvas,
            width = cutoutWidth,
            height = cutoutHeight,
            annotations = state.annotations,
            sheetIndex = pageIndex,
            photoRegions = annotatedRegions,
        )
        return firstBitmap
    }

    /**
     * Passes the live watermark settings to WatermarkRenderer; width and height default to the
     * canvas size, while both call sites pass the page size, which differs from the canvas in the
     * strip path.
     */
    private fun drawWatermark(
        canvas: Canvas,
        regions: List<TransparentRegion>,
        fullWatermark: Bitmap?,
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
            fullWatermark,
            width,
            height,
        )
    }

    /**
     * Returns the page files that export should use. With no template the list is empty; with no
     * page assignments only the cached files that still exist are returned; otherwise sources are
     * validated, and the cached files are reused only when there is one per page and all of them
     * exist. Anything else renders every page again.
     */
    internal suspend fun ensureResultFilesForExport(context: Context): List<File> {
        val current = _state.value
        val template = current.templateBitmap ?: return emptyList()
        val pageAssignments = current.pageAssignments

        if (pageAssignments.isEmpty()) {
            return current.resultPageFiles.filter { it.exists() }
        }

        validatePreviewSources(context, current)

        val cacheDir = getResultCacheDir()
        cacheDir.mkdirs()
        val reusableFiles = current.resultPageFiles.takeIf {
            it.size == pageAssignments.size && it.all(File::exists)
        }
        if (reusableFiles != null) {
            return reusableFiles
        }

        return renderOriginalResultFiles(context, template, pageAssignments, cacheDir, current)
    }

    /**
     * Rejects templates whose decoded page would take more than 72 % of the performance class. A
     * 4000×3000 template needs 2 × 45 = 90 MB, within 184 MB on a 256 MB class; 8000×6000 needs 2
     * × 183 = 366 MB and throws there. Non-positive sizes throw before any estimate.
     */
    internal fun ensureTemplateFitsDeviceMemory(context: Context, width: Int, height: Int) {
        if (width <= 0 || height <= 0) {
            throw IllegalArgumentException("模板尺寸异常: ${width}×${height}")
        }

        val memoryProfile = getMemoryProfile(context)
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

    /**
     * Sums the decoded size of each distinct photo once, using the decode size of its first
     * assignment. With advanced background the full size counts; otherwise the region-based decode
     * size applies, so a 4000×3000 photo in a 600×400 region counts as 1200×900 × 4 = 4,320,000
     * bytes.
     */
    private fun estimateDecodedPhotoBytes(
        pageAssignments: List<RegionAssignment>,
        photos: Map<Uri, PhotoImage>,
        state: PreviewMachineState,
    ): Long {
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
            val scale = minOf(1f, decodeSize / max(image.width, image.height).coerceAtLeast(1))
            val width = (image.width * scale).toInt().coerceAtLeast(1)
            val height = (image.height * scale).toInt().coerceAtLeast(1)
            total += width.toLong().coerceAtLeast(1L) * height.toLong().coerceAtLeast(1L) * BYTES_PER_PIXEL
        }
        return total
    }

    /**
     * Whole megabytes of one ARGB page, at least 1, times the number of full-page buffers counted
     * per task; 4000×3000 gives 45 × 2 = 90.
     */
    private fun estimatePreviewPageTaskMb(pixels: Long): Int {
        val pageMb = ((pixels * BYTES_PER_PIXEL) / MB).toInt().coerceAtLeast(1)
        return pageMb * PREVIEW_PAGE_PEAK_LAYER_COUNT
    }

    /**
     * Estimates bytes for one page task and returns them as a MemoryEstimate labelled
     * preview-page. Without advanced background it counts the template twice as result copies plus
     * once more plus the photos: a 4000×3000 template with no photos gives 48,000,000 × 2 +
     * 48,000,000 = 144,000,000. With advanced background the result is sized from the first photo
     * times outputScale, counted four times, plus two more for blur and one template-sized buffer
     * for a full watermark.
     */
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

    /**
     * memoryClass is the normal heap limit and largeMemoryClass the limit for large-heap apps;
     * without ActivityManager both fall back to Runtime.maxMemory in megabytes.
     */
    private fun getMemoryProfile(context: Context): MemoryProfile {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memoryClassMb = activityManager?.memoryClass
            ?: (Runtime.getRuntime().maxMemory() / MB).toInt()
        val performanceClassMb = activityManager?.largeMemoryClass ?: memoryClassMb
        return MemoryProfile(memoryClassMb, performanceClassMb)
    }

    /**
     * Identity checks (===) against every bitmap field and list in the state, so a distinct bitmap
     * with equal content does not count as referenced.
     */
    private fun isReferencedByState(bitmap: Bitmap): Boolean {
        val current = _state.value
        return current.templateBitmap === bitmap ||
            current.backgroundBitmap === bitmap ||
            current.backgroundThumbnail === bitmap ||
            current.watermarkBitmap === bitmap ||
            current.watermarkThumbnail === bitmap ||
            current.previewFullBitmap === bitmap ||
            current.resultThumbnails.any { it === bitmap } ||
            current.photos.any { it.thumbnail === bitmap }
    }

    /**
     * Created on every call, so callers can write into it right away; renderPage names files
     * page_N.png inside it.
     */
    internal fun getResultCacheDir(): File =
        File(getApplication<Application>().cacheDir, "preview_results").apply { mkdirs() }

    /**
     * Starts one async load per URI; the semaphore sized by calculateImportParallelism is handed
     * to loadPhotoItem to limit how many run at once. A photo whose load throws becomes null and
     * is dropped, so the result keeps input order but may be shorter than uris.
     */
    private suspend fun loadPhotosInParallel(
        context: Context,
        uris: List<Uri>,
        prefix: String,
    ): List<PhotoImage> {
        val semaphore = Semaphore(calculateImportParallelism(uris.size))
        return coroutineScope {
            uris.map { uri ->
                async {
                    runCatching { loadPhotoItem(semaphore, context, uri, prefix) }.getOrNull()
                }
            }.awaitAll().filterNotNull()
        }
    }

    /**
     * Two-pass decode: bounds first, then a power-of-two inSampleSize until both edges fit maxDim.
     * A 9000×6000 file with maxDim 4096 tries 1 and 2 and decodes at sample 4 as 2250×1500.
     * Returns null when the bounds cannot be read.
     */
    private fun loadPreviewBitmap(file: File, maxDim: Int = MAX_EXPORT_DIM): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        val w = bounds.outWidth
        val h = bounds.outHeight
        if (w <= 0 || h <= 0) return null

        var sample = 1
        while (w / sample > maxDim || h / sample > maxDim) sample *= 2
        return BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            },
        )
    }

    /**
     * Collects one decode request per photo URI, keeping the largest target size among its
     * assignments so a photo used in several regions decodes once. Each request becomes a lease
     * from bitmapCache; the caller gets the bitmaps by URI plus the leases it must close. If any
     * load fails, the leases taken so far are closed before the error propagates.
     */
    private suspend fun prepareAssignedPhotoLeases(
        context: Context,
        pageAssignments: List<RegionAssignment>,
        photos: Map<Uri, PhotoImage>,
        regions: List<TransparentRegion>,
        bitmapCache: PreviewRenderBitmapCache,
        preferFullResolution: Boolean,
    ): Pair<Map<Uri, Bitmap>, List<CloseableBitmapResult>> {
        val requestedByUri = linkedMapOf<Uri, Pair<PhotoImage, Int>>()
        for (assignment in pageAssignments) {
            val region = regions.getOrNull(assignment.regionIdx) ?: continue
            val image = photos[assignment.photoUri] ?: continue
            // The advanced background uses the first photo as the page backdrop, so it asks for at
            // least the photo's own full size.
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
                // The cache key joins URI and target size, so one photo requested at two sizes is
                // held as two entries.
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

    /**
     * 清理预览结果 PNG 文件到预算上限内。
     *
     * 预算为可用内存的 1/4，限制在 32 MB..256 MB 之间；从列表末尾向前删除文件，直到总大小 ≤ 预算。
     */
    internal fun pruneResultFilesToBudget(
        context: android.content.Context,
        previewFiles: List<File>,
    ) {
        // Files are deleted from the end of the list while the list itself keeps them; pages that
        // vanish this way are rendered again by setPreviewIndex or by export. With 2 GB available
        // a quarter is 512 MB, capped to 256 MB; with 100 MB available 25 MB rises to 32 MB.
        if (previewFiles.size <= 1) return
        val maxBytes = (BitmapLoader.availableMemoryBytes(context) / 4L).coerceIn(32L * MB, 256L * MB)
        var totalBytes = previewFiles.sumOf { it.length() }
        if (totalBytes <= maxBytes) return
        for (i in previewFiles.indices.reversed()) {
            if (totalBytes <= maxBytes) break
            val file = previewFiles[i]
            if (!file.exists()) continue
            val size = file.length()
            if (file.delete()) totalBytes -= size
        }
        Log.i(
            "PreviewMachine",
            "pruneResultFiles budget=${BitmapLoader.formatBytes(maxBytes)} kept=${BitmapLoader.formatBytes(totalBytes)} files=${previewFiles.count { it.exists() }}/${previewFiles.size}",
        )
    }

    /**
     * Only OutOfMemoryError triggers a collection request; every other error passes through
     * untouched.
     */
    internal fun recoverFromPossibleOutOfMemory(error: Throwable) {
        if (error is OutOfMemoryError) {
            System.gc()
        }
    }

    internal fun recycleOldResults() {
        // The results leave the state first, so nothing draws them once they are recycled.
        val currentState = _state.getAndUpdate { it.copy(resultThumbnails = emptyList(), resultPageFiles = emptyList()) }
        scheduleRecycle(currentState.resultThumbnails)
        // Files go at once, thumbnails only after the recycle delay.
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
        // The page takes the backdrop bitmap's size times outputScale: a 3000×2000 backdrop at 150
        // gives a 4500×3000 page. In renderPageBitmap the backdrop is the first photo and
        // contentBitmap is the rendered template page.
        val scaleFactor = state.outputScale.coerceIn(50, 300) / 100f
        val pageWidth = (backgroundBitmap.width * scaleFactor).toInt().coerceAtLeast(1)
        val pageHeight = (backgroundBitmap.height * scaleFactor).toInt().coerceAtLeast(1)
        val pageBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(pageBitmap)

        // 1) 背景：模糊时先缩到最长边不超过 2048，模糊半径按同比例缩放并限制在 1..80
        val shouldBlur = state.backgroundBlurEnabled && state.backgroundBlurRadius > 0
        val bgScale = if (shouldBlur) {
            // For a 4500×3000 page bgScale is 2048 / 4500 ≈ 0.455, giving a 2048×1365 work bitmap,
            // and a radius of 40 becomes 18. Without blur the work bitmap is page-sized.
            val maxBgEdge = maxOf(pageWidth, pageHeight, 1)
            minOf(1f, ADVANCED_BACKGROUND_BLUR_WORK_MAX_DIM.toFloat() / maxBgEdge)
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
            val sigma = (state.backgroundBlurRadius * bgScale).toInt().coerceIn(1, 80)
            // stackBlur returns a new bitmap, so the unblurred one is recycled right after.
            val blurred = stackBlur(bgBitmap, sigma)
            bgBitmap.recycle()
            bgBitmap = blurred
        }
        // The work bitmap is stretched back to page size; when it was downscaled for blurring this
        // also softens it further.
        canvas.drawBitmap(
            bgBitmap, null,
            RectF(0f, 0f, pageWidth.toFloat(), pageHeight.toFloat()),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
        bgBitmap.recycle()

        // 2) 图组：居中 + 缩放 + 偏移
        val groupScale = state.previewGroupScale.coerceIn(20, 120) / 100f
        // Contain fit: the smaller ratio keeps the whole template page visible. A 2000×1500 group
        // on a 4500×3000 page at scale 80 takes min(1.8, 1.6) = 1.6 and becomes 3200×2400.
        val fitScale = minOf(
            pageWidth * groupScale / contentBitmap.width,
            pageHeight * groupScale / contentBitmap.height,
        ).coerceAtLeast(0.01f)
        val groupW = contentBitmap.width * fitScale
        val groupH = contentBitmap.height * fitScale
        val groupRemainingX = (pageWidth - groupW) / 2f
        val groupRemainingY = (pageHeight - groupH) / 2f
        // The offset moves within the free margin on each side: with 650 px free per side, offset
        // 100 puts the left edge at 1300 so the group touches the right edge, and −100 puts it at
        // 0.
        val groupLeft = groupRemainingX + state.previewGroupOffsetX.coerceIn(-100, 100) / 100f * groupRemainingX
        val groupTop = groupRemainingY + state.previewGroupOffsetY.coerceIn(-100, 100) / 100f * groupRemainingY
        canvas.drawBitmap(
            contentBitmap, null,
            RectF(groupLeft, groupTop, groupLeft + groupW, groupTop + groupH),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )

        return pageBitmap
    }

    /**
     * Renders every page to page_N.png in previewDir and publishes the files and thumbnails in one
     * update. The memory scheduler gets a smaller budget fraction with advanced background, 0.52
     * against 0.62. Thumbnails present before the update are recycled afterwards.
     */
    private suspend fun renderOriginalResultFiles(
        context: android.content.Context,
        templateBitmap: Bitmap,
        previewAssignments: List<List<RegionAssignment>>,
        previewDir: File,
        currentState: PreviewMachineState,
    ): List<File> {
        val previewParallelism = calculatePreviewGenerateParallelism(
            context = context,
            pageCount = previewAssignments.size,
            template = templateBitmap,
        )
        val previewMemoryScheduler = MemoryPolicies.createScheduler(
            context = context,
            parallelism = previewParallelism,
            budgetFraction = if (currentState.advancedBackgroundEnabled) 0.52f else 0.62f,
        )
        val previewPhotoIndex = currentState.photos.associateBy { it.uri }
        val rendered = renderPreviewAssignmentsWithFallback(
            context = context,
            templateBitmap = templateBitmap,
            assignments = previewAssignments,
            resultCacheDir = previewDir,
            snapshot = currentState,
            photoMap = previewPhotoIndex,
            offsetMap = currentState.regionOffsets,
            parallelism = previewParallelism,
            memoryScheduler = previewMemoryScheduler,
            renderMessage = "正在渲染原图",
        )
        // Read before the update so that the thumbnails being replaced can be recycled once the
        // state no longer points at them.
        val oldBitmaps = _state.value.resultThumbnails
        val files = rendered.map { it.first }
        _state.update { it.copy(
            resultPageFiles = files,
            resultThumbnails = rendered.map { it.second },
        ) }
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
        templateBitmap: Bitmap,
        previewDir: File,
        writeBitmapToPreviewDir: Boolean,
        renderCache: PreviewRenderBitmapCache? = null,
        photoIndex: Map<android.net.Uri, PhotoImage>? = null,
        watermarkCache: Bitmap? = null,
        sourceRegions: List<TransparentRegion>? = null,
    ): Pair<File, Bitmap> {
        // A caller that passes no cache gets a private one, cleared before returning. Calls that
        // write the file without advanced background stream the PNG in strips; every other call
        // builds the whole page bitmap. Either way the returned file is page_N.png in previewDir,
        // even when nothing was written to it, and the thumbnail belongs to the caller.
        val ownsRenderCache = renderCache == null
        val activeRenderCache = renderCache ?: run {
            val cacheMaxBytes = MemoryPolicies.renderCacheBytes(context)
            PreviewRenderBitmapCache(cacheMaxBytes)
        }
        val state = _state.value
        val outFile = File(previewDir, "page_${pageIndex}.png")

        if (writeBitmapToPreviewDir) {
            // ARGB_8888 uses 4 bytes per pixel, so a 4000×3000 template needs 48,000,000 bytes.
            val bitmapBytes = templateBitmap.width.toLong() * templateBitmap.height * BYTES_PER_ARGB_PIXEL
            BitmapLoader.ensureMemoryFor(context, "写入预览机第 ${pageIndex + 1} 页结果", bitmapBytes)
        }

        // Advanced background needs the finished template page as one bitmap to place on the
        // backdrop, so only the plain layout can be produced strip by strip.
        val canUseStreamingPng =
            writeBitmapToPreviewDir && !state.advancedBackgroundEnabled
        if (canUseStreamingPng) {
            try {
                renderPageToStreamingPng(
                    context = context,
                    pageIndex = pageIndex,
                    assignments = assignments,
                    offsets = offsets,
                    templateBitmap = templateBitmap,
                    bitmapCache = activeRenderCache,
                    photoByUri = photoIndex ?: state.photos.associateBy { it.uri },
                    renderRegions = sourceRegions ?: state.regions,
                    outputFile = outFile,
                )
                // The thumbnail is read back from the written PNG at no more than 1024 px, so no
                // full-page bitmap stays alive; an unreadable file gives a 1×1 placeholder.
                val streamedBitmap = loadPreviewBitmap(outFile, maxDim = 1024)
                val thumbnail = if (streamedBitmap != null) {
                    try {
                        createThumbnail(streamedBitmap, THUMBNAIL_SIZE)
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

        // The cache is cleared as soon as drawing ends, since the decoded photos are not needed to
        // write the file.
        val bitmap = try {
            renderPageBitmap(
                context = context,
                pageIndex = pageIndex,
                assignments = assignments,
                offsets = offsets,
                templateBitmap = templateBitmap,
                bitmapCache = activeRenderCache,
                photoByUri = photoIndex ?: _state.value.photos.associateBy { it.uri },
                watermarkCache = watermarkCache,
                renderRegions = sourceRegions ?: _state.value.regions,
            )
        } finally {
            if (ownsRenderCache) {
                activeRenderCache.clear()
            }
        }
        // The page bitmap is recycled after the file and thumbnail are made, also when either step
        // throws.
        try {
            if (writeBitmapToPreviewDir) {
                writePageToFile(bitmap, outFile)
            }
            val thumbnail = createThumbnail(bitmap, THUMBNAIL_SIZE)
            return Pair(outFile, thumbnail)
        } finally {
            bitmap.recycle()
        }
    }


    /**
     * Thin wrapper over BitmapLoadCache keyed by URI and target size; each get returns a
     * CloseableBitmapResult lease the caller must close, and clear releases everything.
     */
    class PreviewRenderBitmapCache(maxBytes: Long) {
        private val cache = BitmapLoadCache(maxBytes)
        suspend fun clear() = cache.clearAll()

        suspend fun get(context: Context, image: PhotoImage, targetBox: Int): CloseableBitmapResult {
            return cache.getOrLoad(
                key = "${image.uri}|$targetBox",
                load = { loadPreviewRenderBitmap(context, image, targetBox) }
            )
        }
    }
    /**
     * Draws the plain page into a template-sized bitmap. With advanced background and at least one
     * drawn photo, that page is composed onto a backdrop made from the first photo and the
     * intermediate page is recycled; otherwise the plain page is returned and the caller owns it.
     */
    private suspend fun renderPageBitmap(
        context: Context,
        pageIndex: Int,
        assignments: List<RegionAssignment>,
        offsets: Map<Long, Pair<Float, Float>>,
        templateBitmap: Bitmap,
        bitmapCache: PreviewRenderBitmapCache,
        photoByUri: Map<Uri, PhotoImage>,
        watermarkCache: Bitmap?,
        renderRegions: List<TransparentRegion>
    ): Bitmap {
        val pageBitmap = Bitmap.createBitmap(
            templateBitmap.width,
            templateBitmap.height,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(pageBitmap)
        val currentState = _state.value

        val firstPhoto = drawPreviewContent(
            context,
            canvas,
            pageIndex,
            assignments,
            offsets,
            templateBitmap,
            bitmapCache,
            photoByUri,
            null,
            renderRegions,
            watermarkCache,
            templateBitmap.width,
            templateBitmap.height
        )

        if (!currentState.advancedBackgroundEnabled || firstPhoto == null) {
            return pageBitmap
        }

        return try {
            renderAdvancedBackgroundPage(
                pageBitmap,
                firstPhoto,
                currentState
            )
        } finally {
            pageBitmap.recycle()
        }
    }
    /**
     * Streams the page into a PNG without a full-page bitmap: StreamingPngWriter pulls rows
     * through getPixels, and the page is drawn into a strip bitmap one band of rows at a time.
     * Photo leases are taken once for the whole page. When rows are requested top to bottom each
     * strip is drawn once; a 3000-row page with 256-row strips draws 12 strips, the last 184 rows
     * tall.
     */
    private suspend fun renderPageToStreamingPng(
        context: Context,
        pageIndex: Int,
        assignments: List<RegionAssignment>,
        offsets: Map<Long, Pair<Float, Float>>,
        templateBitmap: Bitmap,
        bitmapCache: PreviewRenderBitmapCache,
        photoByUri: Map<Uri, PhotoImage>,
        renderRegions: List<TransparentRegion>,
        outputFile: File
    ) {
        val width = templateBitmap.width
        val height = templateBitmap.height
        val stripHeight = calculatePreviewStripHeight(width)
        val stripBitmap = Bitmap.createBitmap(
            width,
            stripHeight,
            Bitmap.Config.ARGB_8888
        )
        val stripCanvas = Canvas(stripBitmap)
        val row = IntArray(width)
        val needsAdvancedBackground = _state.value.advancedBackgroundEnabled

        val (preparedPhotos, leases) = prepareAssignedPhotoLeases(
            context,
            assignments,
            photoByUri,
            renderRegions,
            bitmapCache,
            needsAdvancedBackground
        )

        // Start −1 with height 0 makes the range empty, so the first requested row always triggers
        // a draw.
        var renderedStripStart = -1
        var renderedStripHeight = 0

        try {
            FileOutputStream(outputFile).use { outputStream ->
                StreamingPngWriter.write(
                    outputStream = outputStream,
                    width = width,
                    height = height,
                    getPixels = { y, destination ->
                        // Redraw the strip that contains row y when it is not the one already drawn.
                        if (y !in renderedStripStart until renderedStripStart + renderedStripHeight) {
                            val nextStripStart = (y / stripHeight) * stripHeight
                            renderedStripStart = nextStripStart
                            renderedStripHeight = minOf(
                                stripHeight,
                                height - nextStripStart
                            )

                            // The strip is cleared to transparent, clipped to its valid rows and
                            // shifted up by the strip start, so the drawing code keeps working in
                            // full-page coordinates; for y = 600 with 256-row strips the strip
                            // starts at 512 and covers rows 512 to 767.
                            stripBitmap.eraseColor(0)
                            stripCanvas.save()
                            stripCanvas.clipRect(0, 0, width, renderedStripHeight)
                            stripCanvas.translate(0f, -nextStripStart.toFloat())

                            // No prebuilt full watermark is passed; renderPreviewAssignments
                            // builds one only with advanced background, which never takes this
                            // path.
                            drawPreviewContentWithLoadedPhotos(
                                stripCanvas,
                                pageIndex,
                                assignments,
                                offsets,
                                templateBitmap,
                                photoByUri,
                                preparedPhotos,
                                renderRegions,
                                null,
                                width,
                                height
                            )

                            // restore undoes the clip and translation before the next strip is
                            // drawn.
                            stripCanvas.restore()
                        }

                        stripBitmap.getPixels(
                            row,
                            0,
                            width,
                            0,
                            y - renderedStripStart,
                            width,
                            1
                        )
                        System.arraycopy(row, 0, destination, 0, row.size)
                    }
                )
            }
        } finally {
            // Leases are closed and the strip recycled even when writing the file fails.
            leases.forEach { lease ->
                lease.close()
            }
            stripBitmap.recycle()
        }
    }
    /**
     * Renders all pages concurrently on Dispatchers.Default, with at most nativeWorkerCount
     * holding a permit and each waiting for the memory scheduler's turn before allocating. All
     * pages share one photo cache and one optional full-page watermark, both released in finally.
     * Progress is posted to the main thread after each page.
     */
    private suspend fun renderPreviewAssignments(
        context: Context,
        templateBitmap: Bitmap,
        pageAssignments: List<List<RegionAssignment>>,
        outputFolder: File,
        state: PreviewMachineState,
        photoByUri: Map<Uri, PhotoImage>,
        offsets: Map<Long, Pair<Float, Float>>,
        nativeWorkerCount: Int,
        memoryScheduler: MemoryScheduler,
        renderMessage: String
    ): List<Pair<File, Bitmap>> {
        val semaphore = Semaphore(nativeWorkerCount)
        val bitmapCache = PreviewRenderBitmapCache(
            MemoryPolicies.renderCacheBytes(context)
        )
        val watermarkCache = createFullWatermarkCacheIfUseful(
            templateBitmap.width,
            templateBitmap.height,
            state
        )
        val completedCounter = AtomicInteger(0)

        return try {
            coroutineScope {
                val renderRegions = state.regions
                // awaitAll returns the rendered pages in page order, whatever order the pages finish
                // in.
                pageAssignments.mapIndexed { pageIndex, assignments ->
                    async(Dispatchers.Default) {
                        // The permit is taken before the scheduler turn, so pages waiting on
                        // memory still count against the worker limit.
                        semaphore.withPermit {
                            memoryScheduler.awaitNativeBitmapWorkerTurn()

                            // true writes each page to its file; renderRegions is read once from
                            // the snapshot, so every page uses the same regions.
                            val rendered = renderPage(
                                context, pageIndex, assignments, offsets, templateBitmap, outputFolder,
                                true, bitmapCache, photoByUri, watermarkCache, renderRegions
                            )

                            // The counter counts finished pages in any order, so the text shows
                            // how many are done, not which page.
                            val completedCount = completedCounter.incrementAndGet()

                            // This launch is a child of the page's async, so awaitAll also waits
                            // for the progress update.
                            launch(Dispatchers.Main) {
                                _state.update {
                                    it.copy(
                                        progressText = "$renderMessage $completedCount/${pageAssignments.size}",
                                        progress = completedCount.toFloat() / pageAssignments.size
                                    )
                                }
                            }

                            rendered
                        }
                    }
                }.awaitAll()
            }
        } finally {
            // Runs after success, failure or cancellation alike.
            bitmapCache.clear()
            watermarkCache?.recycle()
        }
    }

    /** 渲染失败且可恢复时，清理已生成的结果并以串行方式重新渲染 */
    internal suspend fun renderPreviewAssignmentsWithFallback(
        context: Context,
        templateBitmap: Bitmap,
        assignments: List<List<RegionAssignment>>,
        resultCacheDir: File,
        snapshot: PreviewMachineState,
        photoMap: Map<Uri, PhotoImage>,
        offsetMap: Map<Long, Pair<Float, Float>>,
        parallelism: Int,
        memoryScheduler: MemoryScheduler,
        renderMessage: String,
    ) = try {
        // First attempt with the requested parallelism.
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
        // Cancellation always propagates unchanged.
        rethrowIfCancellation(error)
        // Serial retry happens only after a parallel run failed with something that looks
        // memory-related; otherwise the original error propagates.
        if (parallelism <= 1 || !shouldFallbackToSerial(error)) throw error
        Log.w(
            "PreviewDiagnostic",
            "render fallback to serial parallelism=$parallelism ${diagnosticContext()}",
            error,
        )
        recoverFromPossibleOutOfMemory(error)
        // All files in the cache directory are removed, including pages the failed run did finish,
        // because the serial run writes every page again.
        resultCacheDir.listFiles()?.forEach { file -> file.delete() }
        for (thumbnail in _state.value.resultThumbnails) {
            scheduleRecycle(thumbnail)
        }
        _state.update { it.copy(
            resultPageFiles = emptyList(),
            resultThumbnails = emptyList(),
            progressText = "$renderMessage 0/${assignments.size}",
            progress = 0f,
        ) }
        // Retried with one worker; a failure here propagates to the caller.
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

    /**
     * recordUsage runs outside the try, so its errors reach the caller; only a failing reportUse
     * is logged and swallowed.
     */
    internal suspend fun reportUsageSafely() {
        LicenseManager.recordUsage(USAGE_MODULE)
        try {
            LicenseManager.reportUse(USAGE_MODULE)
        } catch (error: Throwable) {
            AppUtils.logError(USAGE_MODULE, "预览机使用上报失败", diagnosticContext(), error)
        }
    }

    /**
     * Re-renders one page from the current state as a whole bitmap, never through the streaming
     * path, and swaps its thumbnail and optionally its file into the state. Returns quietly when
     * there is no template or no assignments for that page. The photo cache and full watermark are
     * private to this call and released before the result is stored.
     */
    internal suspend fun rerenderPageInternal(
        context: Context,
        pageIndex: Int,
        writePageFile: Boolean,
    ) {
        val current = _state.value
        val template = current.templateBitmap ?: return
        val assignments = current.pageAssignments.getOrNull(pageIndex) ?: return
        // The page's current file path is reused when the state has one, otherwise page_N.png in
        // the cache directory.
        val outputDirectory = getResultCacheDir()
        val outputFile = current.resultPageFiles.getOrNull(pageIndex)
            ?: File(outputDirectory, "page_${pageIndex}.png")
        val bitmapCache = PreviewRenderBitmapCache(MemoryPolicies.renderCacheBytes(context))
        // Built whether or not advanced background is on, unlike createFullWatermarkCacheIfUseful
        // in the batch path.
        val fullWatermarkBitmap = createFullWatermarkCacheIfNeeded(template.width, template.height)
        val rerenderedBitmap = try {
            val imageMap = current.photos.associateBy { image -> image.uri }
            renderPageBitmap(
                context = context,
                pageIndex = pageIndex,
                assignments = assignments,
                offsets = current.regionOffsets,
                templateBitmap = template,
                bitmapCache = bitmapCache,
                photoByUri = imageMap,
                watermarkCache = fullWatermarkBitmap,
                renderRegions = current.regions,
            )
        } finally {
            bitmapCache.clear()
            fullWatermarkBitmap?.recycle()
        }

        // The page file is only rewritten when writePageFile is set; otherwise only the thumbnail
        // is refreshed.
        if (writePageFile) {
            writePageToFile(rerenderedBitmap, outputFile)
        }
        val rerenderedThumbnail = createThumbnail(rerenderedBitmap, THUMBNAIL_SIZE)
        rerenderedBitmap.recycle()

        // The page goes into the state as it is now, since it may have changed during the
        // suspending render.
        val previous = _state.getAndUpdate { latest ->
            val updatedFiles = latest.resultPageFiles.toMutableList()
            val updatedThumbnails = latest.resultThumbnails.toMutableList()
            // Entries change only where the index still exists; if the lists were cleared during
            // the render, nothing is replaced.
            if (writePageFile && pageIndex in updatedFiles.indices) updatedFiles[pageIndex] = outputFile
            if (pageIndex in updatedThumbnails.indices) updatedThumbnails[pageIndex] = rerenderedThumbnail
            latest.copy(
                resultPageFiles = updatedFiles,
                resultThumbnails = updatedThumbnails,
            )
        }
        // The thumbnail taken out of the state is recycled after the delay; null is ignored.
        val replacedThumbnail = previous.resultThumbnails.getOrNull(pageIndex)
        scheduleRecycle(replacedThumbnail)
    }

    /** 恢复上次设置 */
    private fun restoreSettings() {
        // Stored numbers are clamped to the ranges the setters enforce and unknown enum names fall
        // back to the defaults; alphaThreshold, minArea and regionExpandPx are read unclamped.
        // Keys use PREF_MODULE, the same prefix saveSettings writes.
        val defaults = PreviewMachineState()
        _state.value = _state.value.copy(
            // saveSettings stores the annotations as JSON; unreadable JSON gives none.
            annotations = runCatching {
                AnnotationLoader.load(
                    File(getApplication<Application>().filesDir, PREVIEW_MACHINE_FONT_DIR),
                    AppUtils.prefs.getString("$PREF_MODULE:annotations", "").orEmpty(),
                )
            }.getOrDefault(AnnotationBundle()),
            advancedBackgroundEnabled = AppUtils.prefs.getBoolean("$PREF_MODULE:advancedBackgroundEnabled", defaults.advancedBackgroundEnabled),
            backgroundBlurEnabled = AppUtils.prefs.getBoolean("$PREF_MODULE:backgroundBlurEnabled", defaults.backgroundBlurEnabled),
            backgroundBlurRadius = AppUtils.prefs.getInt("$PREF_MODULE:backgroundBlurRadius", defaults.backgroundBlurRadius).coerceIn(0, 80),
            outputScale = AppUtils.prefs.getInt("$PREF_MODULE:outputScale", defaults.outputScale).coerceIn(50, 300),
            previewGroupScale = AppUtils.prefs.getInt("$PREF_MODULE:previewGroupScale", defaults.previewGroupScale).coerceIn(20, 120),
            previewGroupOffsetX = AppUtils.prefs.getInt("$PREF_MODULE:previewGroupOffsetX", defaults.previewGroupOffsetX).coerceIn(-100, 100),
            previewGroupOffsetY = AppUtils.prefs.getInt("$PREF_MODULE:previewGroupOffsetY", defaults.previewGroupOffsetY).coerceIn(-100, 100),
            useBackgroundAsRegionFill = AppUtils.prefs.getBoolean("$PREF_MODULE:useBackgroundAsRegionFill", defaults.useBackgroundAsRegionFill),
            watermarkEnabled = AppUtils.prefs.getBoolean("$PREF_MODULE:watermarkEnabled", defaults.watermarkEnabled),
            watermarkScope = runCatching {
                // valueOf throws IllegalArgumentException for an unknown name, which runCatching
                // turns into the default.
                PreviewWatermarkScope.valueOf(
                    AppUtils.prefs.getString("$PREF_MODULE:watermarkScope", defaults.watermarkScope.name)!!,
                )
            }.getOrDefault(defaults.watermarkScope),
            watermarkBlendMode = runCatching {
                PreviewWatermarkBlendMode.valueOf(
                    AppUtils.prefs.getString("$PREF_MODULE:watermarkBlendMode", defaults.watermarkBlendMode.name)!!,
                )
            }.getOrDefault(defaults.watermarkBlendMode),
            watermarkOpacity = AppUtils.prefs.getFloat("$PREF_MODULE:watermarkOpacity", defaults.watermarkOpacity)
                .coerceIn(0f, 1f),
            watermarkScale = AppUtils.prefs.getInt("$PREF_MODULE:watermarkScale", defaults.watermarkScale)
                .coerceIn(50, 200),
            exportMode = try {
                ExportMode.valueOf(
                    AppUtils.prefs.getString("$PREF_MODULE:$PREF_EXPORT_MODE", defaults.exportMode.name)!!,
                )
            } catch (error: Exception) {
                defaults.exportMode
            },
            exportPrefix = AppUtils.prefs.getString("$PREF_MODULE:$PREF_EXPORT_PREFIX", defaults.exportPrefix)!!,
            alphaThreshold = AppUtils.prefs.getInt("$PREF_MODULE:alphaThreshold", defaults.alphaThreshold),
            minArea = AppUtils.prefs.getInt("$PREF_MODULE:minArea", defaults.minArea),
            regionExpandPx = AppUtils.prefs.getInt("$PREF_MODULE:regionExpandPx", defaults.regionExpandPx),
            forceSingleRegion = AppUtils.prefs.getBoolean("$PREF_MODULE:forceSingleRegion", defaults.forceSingleRegion),
            singlePhotoFill = AppUtils.prefs.getBoolean("$PREF_MODULE:singlePhotoFill", defaults.singlePhotoFill),
        )
    }


    /**
     * Catch-all blocks call this first, so coroutine cancellation is not reported as a failure.
     */
    internal fun rethrowIfCancellation(error: Throwable) {
        if (error is CancellationException) throw error
    }

    /**
     * Writes each setting under preview_machine:key by its runtime type; enums go in by name and
     * the annotations as JSON text, matching what restoreSettings reads. apply commits in the
     * background, so the call returns before the write reaches disk.
     */
    internal fun saveSettings() {
        with(_state.value) {
            val editor = AppUtils.prefs.edit()
            mapOf(
                    "annotations" to AnnotationLoader.toJson(annotations),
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
                ).forEach { (key, value) ->
                    when (value) {
                        is Boolean -> editor.putBoolean("preview_machine:$key", value)
                        is Int -> editor.putInt("preview_machine:$key", value)
                        is Float -> editor.putFloat("preview_machine:$key", value)
                        else -> editor.putString("preview_machine:$key", value.toString())
                    }
                }
            editor.apply()
        }
    }

    // Recycles the bitmap only once nothing in the current state still points at it.
    private fun recycleIfUnreferenced(bitmap: Bitmap) {
        if (!bitmap.isRecycled && !isReferencedByState(bitmap)) {
            bitmap.recycle()
        }
    }

    private fun scheduleRerender(context: Context, index: Int, delayMs: Long) {
        // Debounces per page index: a new request cancels the pending one, so only the last one
        // within delayMs renders.
        val job = rerenderJobs[index]
        job?.cancel()
        rerenderJobs[index] = viewModelScope.launch(Dispatchers.Default) {
            delay(delayMs)
            // A zero delay comes from finalizeRegionOffset and also rewrites the page file; a
            // drag's 80 ms delay refreshes only the thumbnail.
            rerenderPageInternal(context, index, delayMs <= 0)
        }
    }

    /**
     * Treats an error as memory-related when it or its direct cause is OutOfMemoryError, or when
     * its message mentions bitmap or memory in any letter case; a message such as Failed to
     * allocate memory qualifies.
     */
    private fun shouldFallbackToSerial(e: Throwable): Boolean {
        val isOom = e is OutOfMemoryError
                || (e.cause is OutOfMemoryError)
                || (e.message?.contains("bitmap", ignoreCase = true) == true)
                || (e.message?.contains("memory", ignoreCase = true) == true)
        return isOom
    }

    /**
     * Stack blur over RGB: each pass runs a sliding window of 2r+1 pixels weighted 1 up to r+1 and
     * back to 1, updated per step by adding the incoming half and removing the outgoing half. The
     * horizontal pass writes in place and the vertical pass reads those results, so the two
     * combine. Output alpha is always 255; a radius of 0 or less returns an unblurred copy.
     */
    private fun stackBlur(source: Bitmap, radius: Int): Bitmap {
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
        // For r = 2 the window holds 5 pixels with weights 1, 2, 3, 2, 1, which add up to 9 = (r +
        // 1)².
        val div = r * 2 + 1
        val halfDiv = (div + 1) shr 1
        val divSum = 256 * halfDiv * halfDiv

        // dv divides a weighted sum by (r + 1)² through a lookup; the largest sum is 255 × (r +
        // 1)², so 256 × (r + 1)² entries cover every case.
        val dv = IntArray(divSum) { i -> i / (halfDiv * halfDiv) }

        // Ring buffer holding the RGB of the pixels currently in the window.
        val stack = Array(div) { IntArray(3) }

        // Horizontal pass
        for (y in 0 until height) {
            var rSum = 0; var gSum = 0; var bSum = 0
            var rInSum = 0; var gInSum = 0; var bInSum = 0
            var rOutSum = 0; var gOutSum = 0; var bOutSum = 0

            // Fills the window around the row start; indices outside the row repeat the edge
            // pixel.
            for (i in -r..r) {
                val p = pixels[y * width + i.coerceIn(0, widthMinus1)]
                val s = stack[i + r]
                s[0] = (p shr 16) and 0xFF; s[1] = (p shr 8) and 0xFF; s[2] = p and 0xFF
                val rbs = r + 1 - kotlin.math.abs(i)
                rSum += s[0] * rbs; gSum += s[1] * rbs; bSum += s[2] * rbs
                // inSum holds the right half of the window and outSum the left half including the
                // center, which is what lets every weight shift by one on each step.
                if (i > 0) { rInSum += s[0]; gInSum += s[1]; bInSum += s[2] }
                else { rOutSum += s[0]; gOutSum += s[1]; bOutSum += s[2] }
            }

            // sp points at the ring slot of the window's center pixel.
            var sp = r
            for (x in 0 until width) {
                pixels[y * width + x] = (0xFF shl 24) or
                        (dv[rSum] shl 16) or (dv[gSum] shl 8) or dv[bSum]

                // Sliding one pixel: remove the left half's contribution, drop the oldest pixel
                // from outSum, refill its slot with the pixel r + 1 to the right (clamped to the
                // edge), and add it to the right half.
                rSum -= rOutSum; gSum -= gOutSum; bSum -= bOutSum
                val stackStart = (sp - r + div) % div
                val s = stack[stackStart]
                rOutSum -= s[0]; gOutSum -= s[1]; bOutSum -= s[2]

                val xp = (x + r + 1).coerceAtMost(widthMinus1)
                val p = pixels[y * width + xp]
                s[0] = (p shr 16) and 0xFF; s[1] = (p shr 8) and 0xFF; s[2] = p and 0xFF

                rInSum += s[0]; gInSum += s[1]; bInSum += s[2]
                rSum += rInSum; gSum += gInSum; bSum += bInSum

                // The new center moves from the right half into the left half.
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

        // Source alpha is not kept.
        result.setPixels(pixels, 0, width, 0, 0, width, height)
        return result
    }

    /**
     * Only reads the bounds, so a source that is gone or unreadable is caught without decoding it;
     * the label names the photo in the error text.
     */
    private fun validatePreviewSource(context: Context, photo: PhotoImage, label: String) {
        val size = BitmapLoader.decodeBounds(context, photo.uri)
        val (w, h) = size ?: run {
            throw IllegalStateException("$label 源图已失效或无法读取，请删除后重新选择")
        }
        if (w <= 0 || h <= 0) {
            throw IllegalStateException("$label 源图已失效或无法读取，请删除后重新选择")
        }
    }

    /**
     * Checks what a render needs before it starts, throwing IllegalStateException with a message
     * for the user: a usable template, readable bounds for every photo in order, and a watermark
     * that is neither recycled nor empty.
     */
    internal fun validatePreviewSources(context: Context, state: PreviewMachineState) {
        val template = state.templateBitmap
            ?: throw IllegalStateException("请先选择模板图片")
        if (template.isRecycled || template.width <= 0 || template.height <= 0) {
            throw IllegalStateException("模板图片已失效，请重新选择")
        }
        for ((index, photo) in state.photos.withIndex()) {
            validatePreviewSource(context, photo, "第 ${index + 1} 张照片")
        }
        state.watermarkBitmap?.let { watermark ->
            if (watermark.isRecycled || watermark.width <= 0 || watermark.height <= 0) {
                throw IllegalStateException("水印图片已失效，请重新选择")
            }
        }
    }

    /**
     * Feeds the writer one row at a time from the page bitmap through a reusable row buffer; use
     * closes the stream even if writing throws.
     */
    private fun writePageToFile(page: Bitmap, file: File) {
        FileOutputStream(file).use { output ->
            val width = page.width
            val height = page.height
            val row = IntArray(width)
            StreamingPngWriter.write(output, width, height) { y, argbRow ->
                page.getPixels(row, 0, width, 0, y, width, 1)
                System.arraycopy(row, 0, argbRow, 0, width)
            }
        }
    }

    /**
     * Loads photos on Dispatchers.Default, puts the new ones before the existing photos and drops
     * every rendered page, assignment and offset. The paths of all photos are then stored in
     * preferences. A non-empty request that yields no photos shows an error, while a thrown error
     * clears loading and is logged.
     */
    fun addPhotos(context: Context, uris: List<Uri>) {
        viewModelScope.launch(Dispatchers.Default) {
            try {
                _state.update { it.copy(loading = true) }
                val loadedPhotos = loadPhotosInParallel(context, uris, "photo")
                recycleOldResults()
                _state.update {
                    it.copy(
                        photos = loadedPhotos + it.photos,
                        resultPageFiles = emptyList(),
                        resultThumbnails = emptyList(),
                        pageAssignments = emptyList(),
                        regionOffsets = emptyMap(),
                        saved = false,
                        loading = false
                    )
                }
                // Photos whose URI has no path are left out of the stored set.
                AppUtils.prefs.edit().putStringSet("preview_machine:photoPaths", _state.value.photos.mapNotNull { it.uri.path }.toSet()).apply()
                if (loadedPhotos.isEmpty() && uris.isNotEmpty()) {
                    _state.update { it.copy(errorMsg = "未能导入图片，请确认图片文件有效") }
                }
            } catch (e: Throwable) {
                rethrowIfCancellation(e)
                recoverFromPossibleOutOfMemory(e)
                AppUtils.logError("preview_machine", "加载照片失败", diagnosticContext(), e)
                _state.update { it.copy(
                    errorMsg = AppUtils.errorMessage("加载照片失败", e),
                    loading = false
                ) }
            }
        }
    }


    fun adjustRegionOffset(context: Context, pageIndex: Int, subRegionIndex: Int, dx: Float, dy: Float) {
        val key = offsetKey(pageIndex, subRegionIndex)
        // Offsets accumulate per page and sub-region, starting from (0, 0). For example, two
        // drags of dx = 5 give (10, 0).
        val current = _state.value.regionOffsets[key] ?: Pair(0f, 0f)
        // The map is copied so the previous state keeps its own map.
        val newOffsets = _state.value.regionOffsets.toMutableMap()
        newOffsets[key] = Pair(
            current.first + dx,
            current.second + dy,
        )
        _state.update { it.copy(regionOffsets = newOffsets, saved = false) }
        // 80 ms lets a run of drag events collapse into one render.
        scheduleRerender(context, pageIndex, 80L)
    }

    /**
     * The file name carries the current time in milliseconds with the xtylj extension; the bytes
     * come from buildSourceExportBytes, so a font problem throws from here.
     */
    fun buildSourceExport(): PreviewMachineSourceExport {
        val bytes = buildSourceExportBytes()
        return PreviewMachineSourceExport(
            fileName = "preview_machine_${System.currentTimeMillis()}.xtylj",
            bytes = bytes,
            mimeType = "application/octet-stream",
        )
    }

    fun clearError() {
        _state.update { it.copy(errorMsg = null) }
    }

    fun clearNotice() {
        _state.update { it.copy(noticeMsg = null) }
    }

    fun clearPhotos() {
        // Results are dropped first; then the photos leave the state, their thumbnails are
        // recycled after the delay and each photo URI is passed to BitmapLoader.deleteUri.
        recycleOldResults()
        val old = _state.getAndUpdate { it.copy(
            photos = emptyList(),
            resultThumbnails = emptyList(),
            resultPageFiles = emptyList(),
            pageAssignments = emptyList(),
            regionOffsets = emptyMap(),
            saved = false,
        ) }
        old.photos.forEach { photo ->
            scheduleRecycle(photo.thumbnail)
            BitmapLoader.deleteUri(getApplication<Application>(), photo.uri)
        }
    }

    fun exportSourceFileToDevice(context: Context) {
        // The bytes are built on the IO dispatcher; processing stays raised until the save
        // finishes or fails.
        viewModelScope.launch(Dispatchers.IO) {
            _state.update { it.copy(processing = true) }
            try {
                val export = buildSourceExport()
                withContext(Dispatchers.IO) {
                    MediaExport.saveBytes(
                        context = context,
                        bytes = export.bytes,
                        fileName = export.fileName,
                        mimeType = export.mimeType,
                    )
                }
                _state.update { it.copy(processing = false) }
            } catch (throwable: Throwable) {
                rethrowIfCancellation(throwable)
                recoverFromPossibleOutOfMemory(throwable)
                AppUtils.logError("preview_machine", "导出预览机配置失败", diagnosticContext(), throwable)
                _state.update { it.copy(
                    processing = false,
                    errorMsg = AppUtils.errorMessage("导出预览机配置失败", throwable),
                ) }
            }
        }
    }

    fun finalizeRegionOffset(context: Context, pageIndex: Int) {
        // A zero delay cancels any pending drag render for the page and writes the page file.
        scheduleRerender(context, pageIndex, 0L)
    }

    /**
     * Ignores the request while another job runs, without a template, without regions or without
     * photos; either value of hasBg needs at least one photo. processing is raised here, and
     * generatePreview receives the snapshot taken at entry.
     */
    fun generate(context: Context) {
        val current = _state.value
        if (current.processing || current.loading) return
        val template = current.templateBitmap ?: return
        if (current.regions.isEmpty()) return
        val hasBg = current.advancedBackgroundEnabled && current.photos.isNotEmpty()
        if (!hasBg && current.photos.isEmpty()) return
        _state.update { it.copy(
            processing = true,
            saved = false,
        ) }
        viewModelScope.launch(Dispatchers.Default) {
            generatePreview(current, context, hasBg, template)
        }
    }

    /**
     * Reading the file, decoding it, checking the template against device memory and detecting
     * regions all run before the state changes. After old results are dropped, annotations and the
     * watermark thumbnail are built and everything lands in one update: the background is cleared,
     * the watermark is on only if the file carried one, numbers are clamped, and unknown enum
     * names fall back to FULL, OVERLAY or the current export mode. Replaced bitmaps are recycled
     * after the delay and settings are saved last.
     */
    fun importConfig(context: Context, uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            _state.update { it.copy(processing = true) }
            try {
                val payload = context.contentResolver.openInputStream(uri)?.use { input ->
                    input.readBytes()
                } ?: throw IllegalStateException("无法读取配置文件")
                val decoded = AppUtils.bytesToText(payload)
                val config = PreviewMachineConfigCodec.decode(decoded)
                val template = config.templateBitmap
                val watermark = config.watermarkBitmap
                val oldTemplate = _state.value.templateBitmap
                val oldBackground = _state.value.backgroundBitmap
                val oldBackgroundThumbnail = _state.value.backgroundThumbnail
                val oldWatermark = _state.value.watermarkBitmap
                val oldWatermarkThumbnail = _state.value.watermarkThumbnail
                val oldPreviewFullBitmap = _state.value.previewFullBitmap
                if (template != null) {
                    // A template too large for the device stops the import here, before regions
                    // are detected.
                    ensureTemplateFitsDeviceMemory(context, template.width, template.height)
                }
                val detectedRegions = template?.let {
                    detectTransparentRegions(
                        bitmap = it,
                        minAlpha = config.alphaThreshold,
                        minArea = config.minArea,
                        padding = config.regionExpandPx,
                        mergeSingle = config.forceSingleRegion,
                    )
                } ?: emptyList()
                // The new configuration invalidates every rendered page, so old results go first.
                recycleOldResults()
                // Read and made outside the update, whose block may run more than once.
                val annotations = AnnotationLoader.load(
                    fontDir = File(context.filesDir, PREVIEW_MACHINE_FONT_DIR),
                    annotationsJson = config.annotationsJson,
                )
                val watermarkThumbnail = watermark?.let { createThumbnail(it, THUMBNAIL_SIZE) }
                _state.update { currentState -> currentState.copy(
                    templateBitmap = template,
                    advancedBackgroundEnabled = config.advancedBackgroundEnabled,
                    backgroundBitmap = null,
                    backgroundThumbnail = null,
                    backgroundBlurEnabled = config.backgroundBlurEnabled,
                    backgroundBlurRadius = config.backgroundBlurRadius.coerceIn(0, 80),
                    outputScale = config.outputScale.coerceIn(50, 300),
                    previewGroupScale = config.previewGroupScale.coerceIn(20, 120),
                    previewGroupOffsetX = config.previewGroupOffsetX.coerceIn(-100, 100),
                    previewGroupOffsetY = config.previewGroupOffsetY.coerceIn(-100, 100),
                    useBackgroundAsRegionFill = config.useBackgroundAsRegionFill,
                    annotations = annotations,
                    watermarkBitmap = watermark,
                    watermarkThumbnail = watermarkThumbnail,
                    watermarkEnabled = config.watermarkEnabled && watermark != null,
                    watermarkScope = runCatching { PreviewWatermarkScope.valueOf(config.watermarkScope) }
                        .getOrDefault(PreviewWatermarkScope.FULL),
                    watermarkBlendMode = runCatching { PreviewWatermarkBlendMode.valueOf(config.watermarkBlendMode) }
                        .getOrDefault(PreviewWatermarkBlendMode.OVERLAY),
                    watermarkOpacity = config.watermarkOpacity.coerceIn(0f, 1f),
                    watermarkScale = config.watermarkScale.coerceIn(50, 200),
                    regions = detectedRegions,
                    resultThumbnails = emptyList(),
                    resultPageFiles = emptyList(),
                    pageAssignments = emptyList(),
                    regionOffsets = emptyMap(),
                    exportMode = runCatching { ExportMode.valueOf(config.exportMode) }
                        .getOrDefault(currentState.exportMode),
                    processing = false,
                    saved = false,
                    alphaThreshold = config.alphaThreshold.coerceIn(10, 250),
                    minArea = config.minArea.coerceIn(100, 50_000),
                    regionExpandPx = config.regionExpandPx.coerceIn(-120, 200),
                    forceSingleRegion = config.forceSingleRegion,
                    singlePhotoFill = config.singlePhotoFill,
                    previewIndex = -1,
                    previewFullBitmap = null,
                ) }
                // The replaced bitmaps are released only once the state no longer points at them.
                scheduleRecycle(oldTemplate)
                scheduleRecycle(oldBackground)
                scheduleRecycle(oldBackgroundThumbnail)
                scheduleRecycle(oldWatermark)
                scheduleRecycle(oldWatermarkThumbnail)
                scheduleRecycle(oldPreviewFullBitmap)
                saveSettings()
            } catch (throwable: Throwable) {
                rethrowIfCancellation(throwable)
                recoverFromPossibleOutOfMemory(throwable)
                AppUtils.logError("preview_machine", "导入预览机配置失败", diagnosticContext(), throwable)
                _state.update { it.copy(
                    processing = false,
                    errorMsg = AppUtils.errorMessage("导入预览机配置失败", throwable),
                ) }
            }
        }
    }

    /**
     * Each loader runs on Dispatchers.Default so decoding stays off the main thread.
     */
    fun loadBackground(context: Context, uri: Uri) {
        viewModelScope.launch(Dispatchers.Default) {
            loadBackgroundBitmap(context, uri)
        }
    }

    fun loadTemplate(context: Context, uri: Uri) {
        viewModelScope.launch(Dispatchers.Default) {
            loadTemplateBitmap(context, uri)
        }
    }

    fun loadWatermark(context: Context, uri: Uri) {
        viewModelScope.launch(Dispatchers.Default) {
            loadWatermarkBitmap(context, uri)
        }
    }

    /** Decodes the template, checks that it fits in memory and detects its transparent regions. */
    private suspend fun loadTemplateBitmap(context: Context, uri: Uri) {
        _state.update { it.copy(loading = true) }
        try {
            // The picked image is copied into the app cache with orientation normalized, replacing
            // the previous copy; the bounds check runs before decoding, so an oversized template
            // is rejected without allocating it.
            val bitmapUri = BitmapLoader.cacheUri(context, uri, "preview_template", normalizeOrientation = true, replaceExisting = true)
            val size = BitmapLoader.decodeBounds(context, bitmapUri)
                ?: throw IllegalStateException("模板图片无法读取")
            ensureTemplateFitsDeviceMemory(context, size.first, size.second)
            val template = BitmapLoader.decodeBitmap(context, bitmapUri)
            val current = _state.value
            // Detection uses the threshold, area, padding and merge settings current at this
            // moment.
            val regions = detectTransparentRegions(
                template,
                current.alphaThreshold,
                current.minArea,
                current.regionExpandPx,
                current.forceSingleRegion,
            )
            recycleOldResults()
            _state.update { it.copy(
                templateBitmap = template,
                regions = regions,
                resultPageFiles = emptyList(),
                resultThumbnails = emptyList(),
                pageAssignments = emptyList(),
                regionOffsets = emptyMap(),
                previewFullBitmap = null,
                previewIndex = -1,
                saved = false,
                loading = false,
            ) }
            // The old bitmaps are released only once the state no longer points at them.
            scheduleRecycle(current.templateBitmap)
            scheduleRecycle(current.previewFullBitmap)
        } catch (throwable: Throwable) {
            rethrowIfCancellation(throwable)
            recoverFromPossibleOutOfMemory(throwable)
            AppUtils.logError("preview_machine", "加载模板失败", diagnosticContext(), throwable)
            _state.update { it.copy(loading = false, errorMsg = AppUtils.errorMessage("加载模板失败", throwable)) }
        }
    }

    /** Decodes the watermark, keeps a thumbnail for the screen and switches the watermark on. */
    private suspend fun loadWatermarkBitmap(context: Context, uri: Uri) {
        try {
            // Unlike the template loader this sets no loading flag, keeps region offsets, and
            // switches the watermark on, which saveSettings then persists.
            val bitmapUri = BitmapLoader.cacheUri(context, uri, "preview_watermark", normalizeOrientation = true, replaceExisting = true)
            val watermark = BitmapLoader.decodeBitmap(context, bitmapUri)
            val thumbnail = createThumbnail(watermark, THUMBNAIL_SIZE)
            val old = _state.value
            recycleOldResults()
            _state.update { it.copy(
                watermarkBitmap = watermark,
                watermarkThumbnail = thumbnail,
                watermarkEnabled = true,
                resultPageFiles = emptyList(),
                resultThumbnails = emptyList(),
                pageAssignments = emptyList(),
                saved = false,
            ) }
            scheduleRecycle(old.watermarkBitmap)
            scheduleRecycle(old.watermarkThumbnail)
            saveSettings()
        } catch (throwable: Throwable) {
            rethrowIfCancellation(throwable)
            recoverFromPossibleOutOfMemory(throwable)
            AppUtils.logError("preview_machine", "加载水印失败", diagnosticContext(), throwable)
            _state.update { it.copy(errorMsg = AppUtils.errorMessage("加载水印失败", throwable)) }
        }
    }

    /** Builds the .xtylj file for the resource library; null when the export fails. */
    suspend fun exportSourceFileToLibrary(): SourceFileOptions? = try {
        // Only Exception is caught, so errors such as OutOfMemoryError still propagate; other
        // failures are logged and yield null.
        val export = withContext(Dispatchers.Default) { buildSourceExport() }
        SourceFileOptions(export.fileName, export.bytes, export.mimeType)
    } catch (error: Exception) {
        AppUtils.logError("preview_machine", "导出预览机配置失败", diagnosticContext(), error)
        null
    }


    /**
     * Moves one photo with the target clamped, so moving index 0 of [A, B, C] to 5 ends at 2 and
     * gives [B, C, A]. An invalid source index or a move to the same place changes nothing; any
     * real move drops rendered results and offsets.
     */
    fun movePhoto(fromIndex: Int, toIndex: Int) {
        val currentPhotos = _state.value.photos.toMutableList()
        if (fromIndex !in currentPhotos.indices) return
        val clampedToIndex = toIndex.coerceIn(0, currentPhotos.lastIndex)
        if (fromIndex == clampedToIndex) return
        val item = currentPhotos.removeAt(fromIndex)
        currentPhotos.add(clampedToIndex, item)
        recycleOldResults()
        _state.update { it.copy(
            photos = currentPhotos,
            resultPageFiles = emptyList(),
            pageAssignments = emptyList(),
            resultThumbnails = emptyList(),
            regionOffsets = emptyMap(),
            saved = false,
        ) }
    }

    /**
     * The view model is finished, so bitmaps are recycled at once instead of after the delay. Each
     * photo URI goes to BitmapLoader.deleteUri, then the entries directly inside uri_cache are
     * deleted; subdirectories are not descended into.
     */
    override fun onCleared() {
        _state.value.templateBitmap?.recycle()
        _state.value.backgroundBitmap?.recycle()
        _state.value.backgroundThumbnail?.recycle()
        _state.value.watermarkBitmap?.recycle()
        _state.value.watermarkThumbnail?.recycle()
        _state.value.previewFullBitmap?.recycle()
        _state.value.resultThumbnails.forEach { if (!it.isRecycled) it.recycle() }
        _state.value.resultPageFiles.forEach { it.delete() }
        _state.value.photos.forEach {
            it.thumbnail.recycle()
            BitmapLoader.deleteUri(getApplication(), it.uri)
        }
        val uriCacheDir = File(getApplication<Application>().cacheDir, "uri_cache")
        if (uriCacheDir.exists()) {
            uriCacheDir.listFiles()?.forEach { it.delete() }
        }
    }


    fun redetectRegions() {
        // Cancelling here together with ensureActive below means only the newest run writes its
        // regions.
        detectJob?.cancel()
        val template = _state.value.templateBitmap ?: return
        // The job detects from this snapshot; its final write changes only the detection results
        // in the live state.
        val oldState = _state.value
        detectJob = viewModelScope.launch(Dispatchers.Default) {
            val finalRegions = detectTransparentRegions(
                template,
                oldState.alphaThreshold,
                oldState.minArea,
                oldState.regionExpandPx,
                oldState.forceSingleRegion,
            )
            // A run cancelled by a newer one stops here rather than overwrite the newer result.
            ensureActive()
            // Results drawn for the old regions no longer match, so they are dropped.
            recycleOldResults()

            // Regions were detected again, so custom offsets from the old layout are dropped.
            _state.update { it.copy(
                regions = finalRegions,
                regionOffsets = emptyMap(),
                pageAssignments = emptyList(),
                previewFullBitmap = null,
                resultPageFiles = emptyList(),
                resultThumbnails = emptyList(),
                previewIndex = 0,
            ) }
        }
    }

    /**
     * Clears the background and every rendered result, then recycles the old background and its
     * thumbnail after the delay.
     */
    fun removeBackground() {
        recycleOldResults()
        val oldState = _state.getAndUpdate { it.copy(
            backgroundBitmap = null,
            backgroundThumbnail = null,
            resultPageFiles = emptyList(),
            pageAssignments = emptyList(),
            resultThumbnails = emptyList(),
            regionOffsets = emptyMap(),
            saved = false,
        ) }
        scheduleRecycle(oldState.backgroundBitmap)
        scheduleRecycle(oldState.backgroundThumbnail)
        saveSettings()
    }

    /**
     * Looks the photo up by id; an unknown id changes nothing. Its URI goes to
     * BitmapLoader.deleteUri before the state update and its thumbnail is recycled after it.
     */
    fun removePhoto(id: String) {
        val currentPhotos = _state.value.photos.toMutableList()
        val index = currentPhotos.indexOfFirst { it.id == id }
        if (index < 0) return
        val photoToRemove = currentPhotos[index]
        BitmapLoader.deleteUri(getApplication(), photoToRemove.uri)
        currentPhotos.removeAt(index)
        recycleOldResults()
        _state.update { it.copy(
            photos = currentPhotos,
            resultPageFiles = emptyList(),
            pageAssignments = emptyList(),
            resultThumbnails = emptyList(),
            regionOffsets = emptyMap(),
            saved = false,
        ) }
        scheduleRecycle(photoToRemove.thumbnail)
    }

    /**
     * Clears the template and its regions; the photos stay.
     */
    fun removeTemplate() {
        recycleOldResults()
        val oldState = _state.getAndUpdate { it.copy(
            templateBitmap = null,
            regions = emptyList(),
            resultPageFiles = emptyList(),
            pageAssignments = emptyList(),
            resultThumbnails = emptyList(),
            regionOffsets = emptyMap(),
            saved = false,
        ) }
        scheduleRecycle(oldState.templateBitmap)
    }

    /**
     * Also switches the watermark off, which saveSettings stores.
     */
    fun removeWatermark() {
        recycleOldResults()
        val oldState = _state.getAndUpdate { it.copy(
            watermarkBitmap = null,
            watermarkThumbnail = null,
            watermarkEnabled = false,
            resultPageFiles = emptyList(),
            pageAssignments = emptyList(),
            resultThumbnails = emptyList(),
            regionOffsets = emptyMap(),
            saved = false,
        ) }
        scheduleRecycle(oldState.watermarkBitmap)
        scheduleRecycle(oldState.watermarkThumbnail)
        saveSettings()
    }

    fun resetToDefaults() {
        // Refused while processing. Stored preferences for the tool are cleared before the state
        // is reset.
        if (_state.value.processing) return
        recycleOldResults()
        AppUtils.clearToolPrefs("preview_machine")
        // Settings go back to their defaults; loaded images and photos are kept.
        val defaults = PreviewMachineState()
        _state.update { it.copy(
            annotations = defaults.annotations,
            advancedBackgroundEnabled = defaults.advancedBackgroundEnabled,
            backgroundBlurEnabled = defaults.backgroundBlurEnabled,
            backgroundBlurRadius = defaults.backgroundBlurRadius,
            outputScale = defaults.outputScale,
            previewGroupScale = defaults.previewGroupScale,
            previewGroupOffsetX = defaults.previewGroupOffsetX,
            previewGroupOffsetY = defaults.previewGroupOffsetY,
            useBackgroundAsRegionFill = defaults.useBackgroundAsRegionFill,
            watermarkEnabled = defaults.watermarkEnabled,
            watermarkScope = defaults.watermarkScope,
            watermarkBlendMode = defaults.watermarkBlendMode,
            watermarkOpacity = defaults.watermarkOpacity,
            watermarkScale = defaults.watermarkScale,
            resultPageFiles = emptyList(),
            pageAssignments = emptyList(),
            resultThumbnails = emptyList(),
            exportMode = defaults.exportMode,
            exportPrefix = defaults.exportPrefix,
            saved = false,
            alphaThreshold = defaults.alphaThreshold,
            minArea = defaults.minArea,
            regionExpandPx = defaults.regionExpandPx,
            forceSingleRegion = defaults.forceSingleRegion,
            singlePhotoFill = defaults.singlePhotoFill,
            previewIndex = -1,
        ) }
        // Runs after the update because redetectRegions reads its thresholds from the state, which
        // now hold the defaults.
        redetectRegions()
    }


    /**
     * Exports either to the album, one PNG per page saved in parallel, or as one ZIP. Does nothing
     * when there are neither results nor assignments, and a license refusal only posts a notice.
     * Pages are gathered through ensureResultFilesForExport, which may render them again; any
     * thrown error clears the progress and shows a save error.
     */
    fun save(context: Context, zipFileName: String?) {
        if (_state.value.resultPageFiles.isEmpty() && _state.value.pageAssignments.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            // A license refusal only sets noticeMsg; processing is never raised, so there is
            // nothing to reset.
            if (!LicenseManager.canUse("preview_machine")) {
                _state.update { it.copy(noticeMsg = LicenseManager.getRemainingMessage("preview_machine")) }
                return@launch
            }
            _state.update { it.copy(processing = true) }
            try {
                _state.update { it.copy(progressText = "正在准备导出", progress = 0f) }
                Log.i("PreviewDiagnostic", "export prepare ${diagnosticContext()}")
                val files = ensureResultFilesForExport(context)
                if (files.isEmpty()) {
                    _state.update { it.copy(processing = false, noticeMsg = "没有可导出的预览结果，请先生成预览") }
                    return@launch
                }
                val prefix = _state.value.exportPrefix
                val safePrefix = ExportNaming.zipBaseName(prefix)
                // One timestamp is taken per run, so every file name and the ZIP name from this
                // export share it.
                val timestamp = System.currentTimeMillis()
                when (_state.value.exportMode) {
                    ExportMode.ALBUM -> {
                        val parallelism = calculateFileSaveParallelism(files.size)
                        val saveLimiter = Semaphore(parallelism)
                        val progress = AtomicInteger(0)
                        _state.update { it.copy(progressText = "正在保存到相册 0/${files.size}", progress = 0f) }
                        val errors = coroutineScope {
                            files.mapIndexed { index, file ->
                                async {
                                    saveLimiter.withPermit {
                                        // Each save catches its own error and returns the message,
                                        // so one failing file does not cancel the others;
                                        // cancellation still propagates.
                                        val failure = try {
                                            MediaExport.saveFile(context, file, ExportNaming.fileName(prefix, index, "png", timestamp), "image/png")
                                            null
                                        } catch (error: Throwable) {
                                            rethrowIfCancellation(error)
                                            error.message ?: error.toString()
                                        }
                                        val current = progress.incrementAndGet()
                                        _state.update { it.copy(
                                            progress = current.toFloat() / files.size,
                                            progressText = "正在保存到相册 $current/${files.size}",
                                        ) }
                                        failure
                                    }
                                }
                            }.awaitAll().filterNotNull()
                        }
                        // With some failures the run ends here: saved is true if at least one file
                        // was written, the notice lists the messages, and usage is reported only
                        // when something succeeded.
                        if (errors.isNotEmpty()) {
                            val successCount = files.size - errors.size
                            _state.update { it.copy(
                                processing = false,
                                saved = successCount > 0,
                                noticeMsg = "已保存 $successCount/${files.size} 张，失败：${errors.joinToString("；")}",
                            ) }
                            if (successCount > 0) reportUsageSafely()
                            return@launch
                        }
                    }
                    ExportMode.ZIP -> {
                        // Missing files are rendered again one page at a time, then every index is
                        // checked against the state, since a re-render updates the state rather
                        // than the local list.
                        val missingIndexes = files.indices.filter { index -> !files[index].exists() }
                        missingIndexes.forEach { index ->
                            rerenderPageInternal(context, index, true)
                        }
                        val unavailableCount = files.indices.count { index ->
                            val file = _state.value.resultPageFiles.getOrNull(index)
                            file == null || !file.exists()
                        }
                        if (unavailableCount > 0) {
                            throw IllegalStateException("有 $unavailableCount 页预览结果重建失败，未导出不完整文件")
                        }
                        val exportFiles = _state.value.resultPageFiles
                        // Requires twice the combined page size in free space before zipping.
                        BitmapLoader.ensureFreeSpace(
                            context,
                            "打包并保存预览机ZIP",
                            BitmapLoader.totalSize(exportFiles) * 2L,
                        )
                        // Progress counts two steps per page and starts the ZIP phase at half:
                        // with 5 pages, writing entry 3 shows (5 + 3) / 10 = 0.8.
                        val totalSteps = (exportFiles.size * 2).coerceAtLeast(files.size)
                        _state.update { it.copy(progressText = "正在准备打包 0/$totalSteps", progress = 0f) }
                        val zipFiles = exportFiles.mapIndexed { index, file ->
                            ExportNaming.fileName(prefix, index, "png", timestamp) to file
                        }
                        val zipTempAsset = BitmapLoader.writeZip(
                            context,
                            zipFiles,
                            "preview_batch_",
                            true,
                            { current, _ ->
                                _state.update { it.copy(
                                    progress = (exportFiles.size + current).toFloat() / totalSteps.coerceAtLeast(1),
                                    progressText = "正在写入ZIP ${current}/${exportFiles.size}",
                                ) }
                            },
                        )
                        _state.update { it.copy(progressText = "正在保存ZIP $totalSteps/$totalSteps", progress = 1f) }
                        try {
                            val zipName = ExportNaming.zipFileName(zipFileName, "$safePrefix${timestamp}")
                            withContext(Dispatchers.IO) {
                                MediaExport.saveFile(context, zipTempAsset, zipName, "application/zip")
                            }
                        } finally {
                            // The temporary ZIP is deleted after the save attempt, successful or
                            // not, and a failing delete is ignored.
                            zipTempAsset.runCatching { delete() }
                        }
                    }
                }
                // Reached after a complete album save or a saved ZIP; usage is reported
                // afterwards.
                _state.update { it.copy(processing = false, progressText = "", progress = null, saved = true) }
                reportUsageSafely()
            } catch (error: Throwable) {
                rethrowIfCancellation(error)
                recoverFromPossibleOutOfMemory(error)
                AppUtils.logError("preview_machine", "保存失败", diagnosticContext(), error)
                _state.update { it.copy(
                    processing = false,
                    progressText = "",
                    progress = null,
                    errorMsg = ErrorReporter.formatMessage("保存失败", error),
                ) }
            }
        }
    }
    /**
     * For a valid index the page file is loaded on Dispatchers.IO at up to 4096 px, after
     * rendering it again if it is missing, and shown as the full preview. The previously shown
     * bitmap, captured at call time, is recycled in every branch. Any other index clears the
     * preview.
     */
    fun setPreviewIndex(index: Int) {
        val old = _state.value.previewFullBitmap
        if (index in _state.value.resultPageFiles.indices) {
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    var file = _state.value.resultPageFiles[index]
                    // A missing page file is rendered again before it is loaded
                    if (!file.exists()) {
                        rerenderPageInternal(getApplication<Application>(), index, true)
                        // The re-render may have stored the file in the state; the old path is
                        // kept if the index is gone.
                        file = _state.value.resultPageFiles.getOrNull(index) ?: file
                    }
                    val bmp = loadPreviewBitmap(file)
                        ?: throw IllegalStateException("预览文件无法解码")
                    _state.update { it.copy(previewIndex = index, previewFullBitmap = bmp) }
                    scheduleRecycle(old)
                } catch (t: Throwable) {
                    rethrowIfCancellation(t)
                    recoverFromPossibleOutOfMemory(t)
                    AppUtils.logError("preview_machine", "加载预览失败", diagnosticContext(), t)
                    _state.update { it.copy(
                        errorMsg = AppUtils.errorMessage("加载预览失败", t),
                        previewFullBitmap = null,
                        previewIndex = -1
                    ) }
                    scheduleRecycle(old)
                }
            }
        } else {
            _state.update { it.copy(previewFullBitmap = null, previewIndex = -1) }
            scheduleRecycle(old)
        }
    }

    /**
     * The layout setters below clamp their input, drop all rendered pages and assignments so the
     * next generation uses the new value, and persist the settings; region offsets are kept.
     * Output scale spans 50..300 percent.
     */
    fun setOutputScale(scale: Int) {
        recycleOldResults()
        _state.update { it.copy(
            outputScale = scale.coerceIn(50, 300),
            resultPageFiles = emptyList(),
            resultThumbnails = emptyList(),
            pageAssignments = emptyList(),
            saved = false
        ) }
        saveSettings()
    }

    /**
     * Group scale spans 20..120 percent of the page.
     */
    fun setPreviewGroupScale(scale: Int) {
        recycleOldResults()
        _state.update { it.copy(
            previewGroupScale = scale.coerceIn(20, 120),
            resultPageFiles = emptyList(),
            resultThumbnails = emptyList(),
            pageAssignments = emptyList(),
            saved = false
        ) }
        saveSettings()
    }

    /**
     * Offsets span −100..100, with 0 centred.
     */
    fun setPreviewGroupOffsetX(offsetX: Int) {
        recycleOldResults()
        _state.update { it.copy(
            previewGroupOffsetX = offsetX.coerceIn(-100, 100),
            resultPageFiles = emptyList(),
            resultThumbnails = emptyList(),
            pageAssignments = emptyList(),
            saved = false
        ) }
        saveSettings()
    }

    fun setPreviewGroupOffsetY(offsetY: Int) {
        recycleOldResults()
        _state.update { it.copy(
            previewGroupOffsetY = offsetY.coerceIn(-100, 100),
            resultPageFiles = emptyList(),
            resultThumbnails = emptyList(),
            pageAssignments = emptyList(),
            saved = false
        ) }
        saveSettings()
    }

    /**
     * These three only store and persist the value; regions are detected again only through
     * setForceSingleRegion or redetectRegions.
     */
    fun setAlphaThreshold(threshold: Int) {
        _state.update { it.copy(alphaThreshold = threshold) }
        saveSettings()
    }

    fun setMinArea(minArea: Int) {
        _state.update { it.copy(minArea = minArea) }
        saveSettings()
    }

    fun setRegionExpandPx(regionExpandPx: Int) {
        _state.update { it.copy(regionExpandPx = regionExpandPx) }
        saveSettings()
    }

    /**
     * Saved before redetecting, and redetection reads the new flag from the state.
     */
    fun setForceSingleRegion(forceSingleRegion: Boolean) {
        _state.update { it.copy(forceSingleRegion = forceSingleRegion) }
        saveSettings()
        redetectRegions()
    }

    /**
     * This setter, like the advanced background and all watermark setters, drops the rendered
     * pages and their assignments.
     */
    fun setUseBackgroundAsRegionFill(useBackgroundAsRegionFill: Boolean) {
        recycleOldResults()
        _state.update { it.copy(
            useBackgroundAsRegionFill = useBackgroundAsRegionFill,
            resultPageFiles = emptyList(),
            resultThumbnails = emptyList(),
            pageAssignments = emptyList(),
            saved = false
        ) }
        saveSettings()
    }

    /**
     * Blur changes drop the rendered pages and their assignments too.
     */
    fun setBackgroundBlurEnabled(enabled: Boolean) {
        recycleOldResults()
        _state.update { it.copy(
            backgroundBlurEnabled = enabled,
            resultPageFiles = emptyList(),
            resultThumbnails = emptyList(),
            pageAssignments = emptyList(),
            saved = false
        ) }
        saveSettings()
    }

    /**
     * Blur radius spans 0..80, the same range restoreSettings and importConfig apply.
     */
    fun setBackgroundBlurRadius(radius: Int) {
        recycleOldResults()
        _state.update { it.copy(
            backgroundBlurRadius = radius.coerceIn(0, 80),
            resultPageFiles = emptyList(),
            resultThumbnails = emptyList(),
            pageAssignments = emptyList(),
            saved = false
        ) }
        saveSettings()
    }

    fun setAdvancedBackgroundEnabled(enabled: Boolean) {
        recycleOldResults()
        _state.update { it.copy(
            advancedBackgroundEnabled = enabled,
            resultPageFiles = emptyList(),
            resultThumbnails = emptyList(),
            pageAssignments = emptyList(),
            saved = false
        ) }
        saveSettings()
    }

    fun setWatermarkEnabled(enabled: Boolean) {
        recycleOldResults()
        _state.update { it.copy(
            watermarkEnabled = enabled,
            resultPageFiles = emptyList(),
            resultThumbnails = emptyList(),
            pageAssignments = emptyList(),
            saved = false
        ) }
        saveSettings()
    }

    fun setWatermarkScope(scope: PreviewWatermarkScope) {
        recycleOldResults()
        _state.update { it.copy(
            watermarkScope = scope,
            resultPageFiles = emptyList(),
            resultThumbnails = emptyList(),
            pageAssignments = emptyList(),
            saved = false
        ) }
        saveSettings()
    }

    /**
     * Opacity spans 0..1; at 0 no full-page watermark cache is built.
     */
    fun setWatermarkOpacity(opacity: Float) {
        recycleOldResults()
        _state.update { it.copy(
            watermarkOpacity = opacity.coerceIn(0f, 1f),
            resultPageFiles = emptyList(),
            resultThumbnails = emptyList(),
            pageAssignments = emptyList(),
            saved = false
        ) }
        saveSettings()
    }

    fun setWatermarkBlendMode(blendMode: PreviewWatermarkBlendMode) {
        recycleOldResults()
        _state.update { it.copy(
            watermarkBlendMode = blendMode,
            resultPageFiles = emptyList(),
            resultThumbnails = emptyList(),
            pageAssignments = emptyList(),
            saved = false
        ) }
        saveSettings()
    }

    /**
     * Watermark scale spans 50..200 percent, the same range drawTiledWatermark applies.
     */
    fun setWatermarkScale(scalePercent: Int) {
        recycleOldResults()
        _state.update { it.copy(
            watermarkScale = scalePercent.coerceIn(50, 200),
            resultPageFiles = emptyList(),
            resultThumbnails = emptyList(),
            pageAssignments = emptyList(),
            saved = false
        ) }
        saveSettings()
    }

    /**
     * Refused while processing. Unlike the layout setters it also clears the full preview and its
     * index.
     */
    fun setAnnotations(annotations: AnnotationBundle) {
        if (_state.value.processing) return
        recycleOldResults()
        _state.update { it.copy(
            annotations = annotations,
            resultPageFiles = emptyList(),
            resultThumbnails = emptyList(),
            previewFullBitmap = null,
            pageAssignments = emptyList(),
            saved = false,
            previewIndex = -1
        ) }
        saveSettings()
    }

    /**
     * Export mode and prefix leave rendered pages alone and only reset saved.
     */
    fun setExportMode(mode: ExportMode) {
        _state.update { it.copy(exportMode = mode, saved = false) }
        saveSettings()
    }

    fun setExportPrefix(prefix: String) {
        _state.update { it.copy(exportPrefix = prefix, saved = false) }
        saveSettings()
    }


    /**
     * Tuning constants for memory budgets, parallelism and detection, plus preference key parts
     * shared by restoreSettings and saveSettings.
     */
    companion object {
        /**
         * Share of the performance class that calculatePreviewGenerateParallelism may spend on
         * pages, rising to 0.68 from 512 MB and to 0.78 from 1024 MB.
         */
        private const val PARALLEL_MEMORY_FRACTION = 0.55f
        private const val MID_HIGH_PARALLEL_MEMORY_FRACTION = 0.68f
        private const val HIGH_END_PARALLEL_MEMORY_FRACTION = 0.78f
        private const val MAX_PREVIEW_MEMORY_FRACTION = 0.72f

        // 预览生成设置的固定 parallelism 上限。
        private const val MAX_GENERATE_PARALLELISM = 8
        private const val MAX_IMPORT_PARALLELISM = 4
        /**
         * Number of full-page ARGB buffers counted per page task by estimatePreviewPageTaskMb.
         */
        private const val PREVIEW_PAGE_PEAK_LAYER_COUNT = 2

        /**
         * Photos decode at up to this multiple of the region's longest edge.
         */
        private const val DECODE_OVERSAMPLE = 2
        private const val BITMAP_RECYCLE_DELAY_MS = 1_000L
        /**
         * Longest edge of the work bitmap blurred for the advanced background.
         */
        private const val ADVANCED_BACKGROUND_BLUR_WORK_MAX_DIM = 2_048
        private const val MB = 1024L * 1024L
        private const val BYTES_PER_ARGB_PIXEL = 4L
        private const val PREVIEW_SOURCE_CACHE_DIR = "uri_cache/preview_machine"
        private const val SOURCE_FILE_EXTENSION = "xtylj"
        private const val SOURCE_FILE_MIME_TYPE = "application/octet-stream"
        private const val T = "preview_machine"
        /**
         * Detection runs on a copy whose longest edge is at most this many pixels.
         */
        private const val DETECT_MAX_DIM = 1_280
        /**
         * Longest edge of the thumbnails kept in the state.
         */
        private const val THUMBNAIL_SIZE = 512
        /**
         * Memory class tiers in MB used by the parallelism and notice logic.
         */
        private const val LOW_MEMORY_CLASS_MB = 256
        private const val MID_MEMORY_CLASS_MB = 384
        private const val HIGH_MEMORY_CLASS_MB = 512
        private const val VERY_HIGH_MEMORY_CLASS_MB = 1024
        /**
         * Default maxDim for loadPreviewBitmap, which setPreviewIndex uses for the full preview.
         */
        private const val MAX_EXPORT_DIM = 4096
        /**
         * Share of the performance class a single template page may need before
         * ensureTemplateFitsDeviceMemory refuses it.
         */
        private const val MAX_TEMPLATE_BITMAP_MEMORY_RATIO = 0.72f
        private const val BYTES_PER_PIXEL = 4L
        private const val PREF_MODULE = "preview_machine"
        private const val PREF_EXPORT_MODE = "exportMode"
        private const val PREF_EXPORT_PREFIX = "exportPrefix"
        private const val USAGE_MODULE = "preview_machine"
        private const val FEATURE_TAG = "preview_machine"

        /**
         * Finds the see-through windows of a template. The image is downscaled so its longest edge
         * is at most 1280, pixels with alpha below minAlpha are grouped into 4-connected
         * components with a union-find, and each component whose bounding box reaches the area
         * threshold becomes a region with its own alpha mask. Boxes are mapped back to the
         * original size and padded; mergeSingle folds all regions into one. A 4000×3000 template
         * is scanned at 1280×960.
         */
        fun detectTransparentRegions(
            bitmap: Bitmap,
            minAlpha: Int = 128,
            minArea: Int = 5000,
            padding: Int = 0,
            mergeSingle: Boolean = false
        ): List<TransparentRegion> {
            val originalWidth = bitmap.width
            val originalHeight = bitmap.height
            val maxDimension = maxOf(originalWidth, originalHeight)
            val scaleFactor = if (maxDimension > DETECT_MAX_DIM) {
                DETECT_MAX_DIM.toFloat() / maxDimension
            } else {
                1f
            }
            val scaled = scaleFactor < 1f
            val working = if (scaled) {
                val scaledWidth = (originalWidth * scaleFactor).toInt().coerceAtLeast(1)
                val scaledHeight = (originalHeight * scaleFactor).toInt().coerceAtLeast(1)
                Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
            } else {
                bitmap
            }
            // Multiplies scan coordinates back to the original; 1 / 0.32 = 3.125 in the 4000×3000
            // case.
            val coordinateScale = if (scaleFactor > 0f) 1f / scaleFactor else 1f

            val width = working.width
            val height = working.height
            val pixelCount = width * height
            try {
                val pixels = IntArray(pixelCount)
                working.getPixels(pixels, 0, width, 0, 0, width, height)

                // ushr 24 takes the alpha byte; with minAlpha 128 an alpha of 127 counts as
                // transparent and 128 does not.
                val isTransparent = BooleanArray(pixels.size) { (pixels[it] ushr 24) < minAlpha }

                // −1 marks opaque pixels; other values are indices into labelParents.
                val labels = IntArray(pixelCount) { -1 }
                val labelParents = ArrayList<Int>(1024)

                // 按上方和左侧相邻像素标记连通区域，冲突的标签用并查集合并
                for (y in 0 until height) {
                    for (x in 0 until width) {
                        val index = y * width + x
                        if (!isTransparent[index]) continue

                        val labelTop = if (y > 0) {
                            val topIndex = index - width
                            if (isTransparent[topIndex]) {
                                labels[topIndex]
                            } else {
                                -1
                            }
                        } else {
                            -1
                        }
                        val labelLeft = if (x > 0) {
                            val leftIndex = index - 1
                            if (isTransparent[leftIndex]) {
                                labels[leftIndex]
                            } else {
                                -1
                            }
                        } else {
                            -1
                        }

                        when {
                            // Only the top and left neighbours are seen, so the two arms of a
                            // U-shaped window first get different labels; the union below records
                            // that they belong together.
                            labelTop == -1 && labelLeft == -1 -> labels[index] = labelParents.makeLabel()
                            labelTop != -1 && labelLeft == -1 -> labels[index] = labelTop
                            labelTop == -1 && labelLeft != -1 -> labels[index] = labelLeft
                            else -> {
                                // The top label wins locally; the union makes both labels share a
                                // root.
                                labels[index] = labelTop
                                if (labelTop != labelLeft) {
                                    labelParents.union(labelTop, labelLeft)
                                }
                            }
                        }
                    }
                }

                // 收集区域边界框
                val bounds = LinkedHashMap<Int, Rect>()
                // The second pass rewrites every label to its root, so the labels handed to
                // buildRegionAlphaMask match the root key used for each region.
                for (y in 0 until height) {
                    for (x in 0 until width) {
                        val label = labels[y * width + x]
                        if (label < 0) continue
                        val root = labelParents.find(label)
                        labels[y * width + x] = root

                        val rect = bounds.getOrPut(root) {
                            Rect(x, y, x + 1, y + 1)
                        }
                        if (x < rect.left) rect.left = x
                        if (y < rect.top) rect.top = y
                        if (x + 1 > rect.right) rect.right = x + 1
                        if (y + 1 > rect.bottom) rect.bottom = y + 1
                    }
                }

                // The area limit is in original pixels and scaled by the square of the factor:
                // 5000 × 0.32² = 512 scan pixels.
                val minAreaScaled = (minArea * scaleFactor * scaleFactor).toInt().coerceAtLeast(1)
                val validEntries = ArrayList<Map.Entry<Int, Rect>>()
                for (entry in bounds.entries) {
                    val rect = entry.value
                    // Area is that of the bounding box, not the count of transparent pixels, so a
                    // thin diagonal window can pass with few pixels.
                    val area = (rect.right - rect.left) * (rect.bottom - rect.top)
                    if (area >= minAreaScaled) validEntries += entry
                }

                // Smallest box first, and region ids follow this order, so region 0 is the
                // smallest one.
                val sortedEntries = validEntries.sortedBy { entry ->
                    val r = entry.value
                    (r.right - r.left) * (r.bottom - r.top)
                }

                val result = ArrayList<TransparentRegion>(sortedEntries.size)
                sortedEntries.forEachIndexed { sortedIndex, entry ->
                    val label = entry.key
                    val rect = entry.value
                    // Scaled edges are floored and the far edges get one extra pixel so the box
                    // does not shrink: a scan right edge of 100 maps to 312 + 1 = 313 with factor
                    // 3.125.
                    val boundsRect = Rect(
                        (rect.left * coordinateScale).toInt().coerceIn(0, originalWidth),
                        (rect.top * coordinateScale).toInt().coerceIn(0, originalHeight),
                        ((rect.right * coordinateScale).toInt() + 1).coerceIn(0, originalWidth),
                        ((rect.bottom * coordinateScale).toInt() + 1).coerceIn(0, originalHeight)
                    )
                    val paddedBounds = expandBounds(boundsRect, padding, originalWidth, originalHeight)
                    // Padding keeps its sign in scan pixels and never rounds to zero, so any
                    // non-zero padding changes the mask by at least one pixel.
                    val scaledPadding = when {
                        padding > 0 -> (padding * scaleFactor).toInt().coerceAtLeast(1)
                        padding < 0 -> (padding * scaleFactor).toInt().coerceAtMost(-1)
                        else -> 0
                    }
                    val maskData = buildRegionAlphaMask(
                        labels,
                        width,
                        height,
                        label,
                        IntRegionBounds(
                            left = rect.left,
                            top = rect.top,
                            right = rect.right,
                            bottom = rect.bottom
                        ),
                        scaledPadding
                    )
                    result += TransparentRegion(
                        sortedIndex,
                        paddedBounds,
                        RegionAlphaMask(
                            maskData.width,
                            maskData.height,
                            maskData.alpha
                        )
                    )
                }
                // Merging replaces all regions with one covering their union.
                return if (mergeSingle) {
                    mergeIntoSingleRegion(
                        regions = result,
                        originalWidth = originalWidth,
                        originalHeight = originalHeight
                    )
                }
                else result
            } finally {
                // Only a scaled copy is recycled; the caller's bitmap is never touched.
                if (scaled && !working.isRecycled) {
                    working.recycle()
                }
            }
        }

        /**
         * Moves every edge outward by padding, or inward when it is negative, within the image. A
         * collapse leaves a 1-pixel line at the old centre: edges 10..20 with padding −8 become
         * 18..12, so the result is 15..16.
         */
        private fun expandBounds(rect: Rect, padding: Int, width: Int, height: Int): Rect {
            if (padding == 0) return Rect(rect)

            val result = Rect(
                (rect.left - padding).coerceIn(0, width),
                (rect.top - padding).coerceIn(0, height),
                (rect.right + padding).coerceIn(0, width),
                (rect.bottom + padding).coerceIn(0, height)
            )

            if (result.right <= result.left) {
                val center = ((rect.left + rect.right) / 2).coerceIn(0, width)
                result.left = center.coerceAtMost(width.saturatingSubtract(1))
                result.right = (result.left + 1).coerceAtMost(width)
            }
            if (result.bottom <= result.top) {
                val center = ((rect.top + rect.bottom) / 2).coerceIn(0, height)
                result.top = center.coerceAtMost(height.saturatingSubtract(1))
                result.bottom = (result.top + 1).coerceAtMost(height)
            }

            return result
        }

        /**
         * Subtraction that stops at zero, so a zero-width image still yields a valid index.
         */
        private fun Int.saturatingSubtract(other: Int): Int {
            val difference = this - other
            return if (difference < 0) 0 else difference
        }

        /**
         * Replaces several regions with one whose bounds are the union of theirs, clamped to the
         * image; an empty union gives no region at all. A single region or none is returned
         * unchanged.
         */
        private fun mergeIntoSingleRegion(
            regions: List<TransparentRegion>,
            originalWidth: Int,
            originalHeight: Int
        ): List<TransparentRegion> {
            if (regions.size <= 1) return regions

            // 合并边界框
            val first = regions.first()
            val minX = first.bounds.left
            val minY = first.bounds.top
            val maxX = first.bounds.right
            val maxY = first.bounds.bottom

            val mergedBounds = Rect().apply {
                left = minX
                top = minY
                right = maxX
                bottom = maxY
                // 使用 Android 原生的 union 方法
                regions.drop(1).forEach { union(it.bounds) }
                // 确保边界有效
                left = left.coerceIn(0, originalWidth)
                top = top.coerceIn(0, originalHeight)
                right = right.coerceIn(0, originalWidth)
                bottom = bottom.coerceIn(0, originalHeight)
            }

            return if (mergedBounds.width() > 0 && mergedBounds.height() > 0) {
                listOf(TransparentRegion(0, mergedBounds))
            } else {
                emptyList()
            }
        }

        /**
         * Each new label starts as its own parent.
         */
        private fun ArrayList<Int>.makeLabel(): Int {
            val label = size
            add(label)
            return label
        }

        /**
         * Follows parents to the root, then points every label on the path straight at it so later
         * lookups are short.
         */
        private fun ArrayList<Int>.find(label: Int): Int {
            var root = label
            while (this[root] != root) root = this[root]
            var current = label
            while (current != root) {
                val next = this[current]
                this[current] = root
                current = next
            }
            return root
        }

        /**
         * Attaches the first root under the second; nothing happens when they already share one.
         */
        private fun ArrayList<Int>.union(first: Int, second: Int) {
            val root1 = find(first)
            val root2 = find(second)
            if (root1 != root2) {
                this[root1] = root2
            }
        }
    }

    /**
     * performanceClassMb is the larger of the two classes and drives the budgets; memoryClassMb
     * picks the low and mid tiers.
     */
    data class MemoryProfile(val memoryClassMb: Int, val largeMemoryClassMb: Int) {
        val performanceClassMb = maxOf(memoryClassMb, largeMemoryClassMb)
    }

    /**
     * Shares every page as a decoded bitmap. A license refusal shows an error rather than the
     * notice save uses. Pages come from ensureResultFilesForExport, and a missing file stops the
     * share before anything is decoded.
     */
    fun share(context: Context) {
        if (_state.value.resultPageFiles.isEmpty() && _state.value.pageAssignments.isEmpty()) return

        viewModelScope.launch(Dispatchers.IO) {
            // A license denial returns before processing is set, so the busy flag is never left
            // on.
            if (!LicenseManager.canUse(FEATURE_TAG)) {
                _state.update { it.copy(
                    errorMsg = LicenseManager.getRemainingMessage(FEATURE_TAG)
                ) }
                return@launch
            }

            _state.update { it.copy(processing = true) }
            try {
                _state.update { it.copy(progressText = "正在准备分享", progress = 0f) }
                Log.i("PreviewDiagnostic", "export prepare ${diagnosticContext()}")

                val files = ensureResultFilesForExport(context)
                if (files.any { !it.exists() }) {
                    throw IllegalStateException("预览结果有缺失，重建失败，未开始分享")
                }
                if (files.isEmpty()) {
                    _state.update { it.copy(
                        processing = false,
                        errorMsg = "没有可分享的预览结果，请先生成预览"
                    ) }
                    return@launch
                }

                // Each page file is decoded at full size and handed over with its file name.
                MediaExport.shareBitmaps(
                    context,
                    files.map { it.name to BitmapFactory.decodeFile(it.path) },
                )
                _state.update { it.copy(processing = false) }
                // Usage is reported only after shareBitmaps returns without throwing.
                reportUsageSafely()
            } catch (e: Throwable) {
                rethrowIfCancellation(e)
                recoverFromPossibleOutOfMemory(e)
                AppUtils.logError(FEATURE_TAG, "分享失败", diagnosticContext(), e)
                _state.update { it.copy(
                    processing = false,
                    errorMsg = AppUtils.errorMessage("分享失败", e)
                ) }
            }
        }
    }

    /**
     * Skipped when there are neither results nor assignments; the work runs on Dispatchers.IO in
     * shareAsZipTask.
     */
    fun shareAsZip(context: Context, zipName: String) {
        if (_state.value.resultPageFiles.isEmpty() && _state.value.pageAssignments.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            shareAsZipTask(context, zipName)
        }
    }

    fun toggleSinglePhotoFill() {
        // Toggling fill invalidates every rendered page. Old results are recycled before their
        // references are cleared, and saved drops to false.
        recycleOldResults()
        _state.update { it.copy(
            singlePhotoFill = !it.singlePhotoFill,
            resultThumbnails = emptyList(),
            resultPageFiles = emptyList(),
            pageAssignments = emptyList(),
            regionOffsets = emptyMap(),
            saved = false
        ) }
        saveSettings()
    }

}

/**
 * Tiles the watermark over bounds, clipped to them. A tile's shorter edge matches the shorter edge
 * of bounds times the scale: a 400×200 watermark on 1000×600 at 100 % gives tileScale 600 / 200 =
 * 3 and 1200×600 tiles. Out-of-range scales are clamped to 50..200.
 */
internal fun drawTiledWatermark(
    canvas: Canvas,
    watermark: Bitmap,
    bounds: RectF,
    paint: Paint,
    scalePercent: Int,
) {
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

    // The clip keeps partial tiles at the edges from spilling outside bounds.
    canvas.save()
    canvas.clipRect(bounds)

    var y = startY
    // Tiles are laid edge to edge in rows until both the bottom and right edges are covered.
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
