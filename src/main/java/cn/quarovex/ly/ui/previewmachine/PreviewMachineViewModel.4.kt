package cn.quarovex.ly.ui.previewmachine

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import imaging.BitmapLoadCache
import imaging.CloseableBitmapResult
import imaging.MemoryPolicies
import imaging.MemoryScheduler
import imaging.StreamingPngWriter
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class PreviewMachineViewModel(application: Application) : AndroidViewModel(application) {

    class PreviewRenderBitmapCache(maxBytes: Long) {
        private val cache = BitmapLoadCache(maxBytes)
        suspend fun clear() = cache.clearAll()

        /**
         * The key holds both the uri and the box size, so one image at two box sizes gets two
         * cache entries.
         */
        suspend fun get(context: Context, image: PhotoImage, targetBox: Int): CloseableBitmapResult {
            return cache.getOrLoad(
                key = "${image.uri}|$targetBox",
                load = { loadCachedBitmap(context, image, targetBox) }
            )
        }
    }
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
        // Read the state once so the render and the background decision use the same snapshot.
        val currentState = _state.value

        val contentBitmap = drawPreviewContent(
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

        // Without the advanced background, pageBitmap is the result and the caller owns it.
        if (!currentState.advancedBackgroundEnabled || contentBitmap == null) {
            return pageBitmap
        }

        return try {
            renderAdvancedBackgroundPage(
                pageBitmap,
                contentBitmap,
                currentState
            )
        } finally {
            // On this path pageBitmap is recycled even when renderAdvancedBackgroundPage throws.
            pageBitmap.recycle()
        }
    }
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

        // The leases keep the prepared photos loaded while strips are redrawn. They are closed
        // only after the whole PNG is written.
        val (preparedPhotos, leases) = prepareAssignedPhotoLeases(
            context,
            assignments,
            photoByUri,
            renderRegions,
            bitmapCache,
            needsAdvancedBackground
        )

        // Start with an empty range so the first getPixels call always draws a strip. When rows
        // come in order, each strip is drawn once.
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
                            // Round y down to its strip boundary: with a strip height of 512, row
                            // 1300 gives a strip start of 1024. The last strip is cut to the rows
                            // left, so a 2000-row page ends with a 464-row strip from row 1536.
                            val nextStripStart = (y / stripHeight) * stripHeight
                            renderedStripStart = nextStripStart
                            renderedStripHeight = minOf(
                                stripHeight,
                                height - nextStripStart
                            )

                            // Clear to transparent so a shorter last strip or transparent areas do
                            // not keep pixels from the previous strip.
                            stripBitmap.eraseColor(0)
                            stripCanvas.save()
                            stripCanvas.clipRect(0, 0, width, renderedStripHeight)
                            // Clip to the valid rows, then shift up so drawing in full-page
                            // coordinates lands row nextStripStart at strip row 0.
                            stripCanvas.translate(0f, -nextStripStart.toFloat())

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
            leases.forEach { lease ->
                lease.close()
            }
            stripBitmap.recycle()
        }
    }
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
        renderSessionId: String
    ): List<Uri> {
        // Caps pages rendered at once to nativeWorkerCount. The scheduler wait happens inside the
        // permit, so a waiting page still holds its slot.
        val semaphore = Semaphore(nativeWorkerCount)
        val bitmapCache = PreviewRenderBitmapCache(
            MemoryPolicies.bitmapCacheBytes(context)
        )
        val watermarkCache = createFullWatermarkCacheIfUseful(
            templateBitmap.width,
            templateBitmap.height,
            state
        )
        val completedCounter = AtomicInteger(0)

        return try {
            coroutineScope {
                val renderRegions = emptyList<TransparentRegion>()
                // awaitAll returns the saved uris in page order, whatever order the pages finish
                // in.
                pageAssignments.mapIndexed { pageIndex, assignments ->
                    async(Dispatchers.Default) {
                        semaphore.withPermit {
                            memoryScheduler.awaitNativeBitmapWorkerTurn()

                            val pngBytes = renderPageBitmap(
                                context = context,
                                pageIndex = pageIndex,
                                assignments = assignments,
                                offsets = offsets,
                                templateBitmap = templateBitmap,
                                bitmapCache = bitmapCache,
                                photoByUri = photoByUri,
                                watermarkCache = watermarkCache,
                                renderRegions = renderRegions
                            )
                            val savedUri = context.savePreviewPngToGallery(
                                outputFolder = outputFolder,
                                pageIndex = pageIndex + 1,
                                pngBytes = pngBytes,
                                resultId = "native_$renderSessionId"
                            )

                            // Pages finish on Default threads in any order, so the count is
                            // atomic. The state update is posted to Main with the count taken
                            // here.
                            val completedCount = completedCounter.incrementAndGet()

                            launch(Dispatchers.Main) {
                                _state.update {
                                    it.copy(generatedCount = completedCount)
                                }
                            }

                            savedUri
                        }
                    }
                }.awaitAll()
            }
        } finally {
            // Runs after every page ends, fails or is cancelled, so cached bitmaps and the
            // watermark are released only once no render can still use them.
            bitmapCache.clear()
            watermarkCache?.recycle()
        }
    }
}
