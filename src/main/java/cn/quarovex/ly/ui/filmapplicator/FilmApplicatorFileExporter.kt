/*
 * Exports film applicator results in three ways: saving them to the media store one by one,
 * bundling them into a ZIP that is saved or shared, or sharing them as loose images. Results whose
 * backing file has vanished are skipped or reported per item. The rest go through
 * materializeResults, which runs items on the IO dispatcher with a semaphore and a memory
 * scheduler bounding the work. Raw ARGB results are first written to a temporary image file; other
 * results are used as they are. Each public entry reads the clock once, so every name in one
 * export shares that stamp.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.content.Context
import cn.quarovex.ly.util.AppLogger
import cn.quarovex.ly.util.BitmapLoader
import cn.quarovex.ly.util.ExportPreconditions
import cn.quarovex.ly.util.ExportNaming
import cn.quarovex.ly.util.MediaExport
import cn.quarovex.ly.util.SaveAbortedException
import export.ExportMode
import memory.MemoryEstimate
import memory.MemoryPolicies
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/**
 * Holds no fields: counters, semaphores and schedulers are locals of each call, so concurrent
 * exports share no state.
 */
object FilmApplicatorFileExporter {

    // Files that are gone are counted as raw ARGB; the total gets 4% headroom.
    private fun estimateBatchBytes(results: List<FilmResultFile>): Long {
        val totalBytes = results.sumOf { result ->
            if (result.file.exists()) {
                result.file.length()
            } else {
                result.width.toLong() * result.height * 4L
            }
        }
        // Integer arithmetic, e.g. 1,000,000 bytes gives 40,000 + 1,000,000 = 1,040,000; an empty
        // list or all zero-length files give 0.
        return if (totalBytes > 0) totalBytes / 25 + totalBytes else 0L
    }

    /**
     * Raw ARGB results pass 2 instead of 1 as the third argument, with a fixed 8 MiB (8,388,608
     * bytes) as the fourth. Both the materialize and album paths wrap each item in the scheduler
     * with this estimate.
     */
    fun estimateResultExportMemory(result: FilmResultFile): MemoryEstimate {
        return MemoryPolicies.estimate(
            result.width,
            result.height,
            if (result.rawArgb) 2 else 1,
            8L * 1024L * 1024L,
            "film-export"
        )
    }

    /**
     * Returns (name, file) pairs in the order of the surviving results, because awaitAll keeps
     * launch order. Names are numbered by position among existing files, so with item 1 of 3
     * missing the other two get indices 0 and 1.
     */
    private suspend fun materializeResults(
        context: Context,
        results: List<FilmResultFile>,
        fileNamePrefix: String,
        stamp: Long,
        onProgress: (() -> Unit)? = null
    ): List<Pair<String, File>> = coroutineScope {
        val validResults = results.filter { it.file.exists() }
        // Only an all-missing batch fails here; partially missing batches carry on silently.
        if (validResults.isEmpty()) throw IllegalStateException("结果文件已被系统清理，请重新生成")
        AppLogger.d(
            BITMAP_TRACE_TAG,
            "materializeResults start count=${results.size} existing=${validResults.size} prefix=$fileNamePrefix stamp=$stamp"
        )
        val parallelism = FilmApplicatorMemoryPolicy.calculateFileSaveParallelism(context, validResults.size)
        // Every item gets a coroutine at once, but the semaphore lets only parallelism of them
        // past acquire; the scheduler is built for the same parallelism.
        val semaphore = Semaphore(parallelism)
        val memoryScheduler = MemoryPolicies.createScheduler(context, parallelism, 0.46f)
        validResults.mapIndexed { index, result ->
            async(Dispatchers.IO) {
                // Acquired outside the try so that release runs only after a successful acquire,
                // even when the item fails or is cancelled.
                semaphore.acquire()
                try {
                    val name = ExportNaming.fileName(fileNamePrefix, index, result.format.ext, stamp)
                    AppLogger.d(
                        BITMAP_TRACE_TAG,
                        "materializeResults item start index=$index result=${traceSummary(result)} fileName=$name rawArgb=${result.rawArgb}"
                    )
                    val file = memoryScheduler.withMemory(estimateResultExportMemory(result)) {
                        if (!result.rawArgb) {
                            result.file
                        } else {
                            // The temp file is given the export name, so that name is what appears
                            // inside a ZIP or share.
                            FilmApplicatorResultStore.exportToTempImageFile(context, result, name)
                        }
                    }
                    AppLogger.d(
                        BITMAP_TRACE_TAG,
                        "materializeResults item done index=$index result=${traceSummary(result)} out=${file.absolutePath} exists=${file.exists()} size=${file.length()}"
                    )
                    // Fires once per existing item, possibly from several IO threads at the same
                    // time, which is why callers count with AtomicInteger.
                    onProgress?.invoke()
                    name to file
                } finally {
                    semaphore.release()
                }
            }
        }.awaitAll()
    }

    private suspend fun saveResultsAsZip(
        context: Context,
        results: List<FilmResultFile>,
        fileNamePrefix: String,
        zipFileName: String,
        stamp: Long,
        onProgress: (Int, Int, String) -> Unit
    ) {
        val resolvedPrefix = ExportNaming.zipBaseName(fileNamePrefix)
        val estimate = estimateBatchBytes(results)
        // Asks for twice the estimate, whereas shareResultsAsZip asks for the estimate once.
        BitmapLoader.ensureFreeSpace(
            context,
            "打包并保存贴膜机ZIP",
            estimate * 2
        )
        val existingCount = results.count { it.file.exists() }
        // Materializing and zipping each step once per existing file. E.g. 5 results with 3
        // existing gives max(6, 5) = 6; with 2 existing, max(4, 5) = 5, and progress jumps from 4
        // to 5 at the save step.
        val progressTotal = maxOf(existingCount * 2, results.size)
        AppLogger.d(
            BITMAP_TRACE_TAG,
            "saveResultsAsZip start count=${results.size} existing=$existingCount total=$progressTotal prefix=$fileNamePrefix resolvedPrefix=$resolvedPrefix stamp=$stamp"
        )
        onProgress.invoke(0, progressTotal, "准备打包")
        val counter = AtomicInteger(0)
        // The counter covers only the first half of the progress range; ZIP steps are offset by
        // files.size afterwards.
        val files = materializeResults(context, results, fileNamePrefix, stamp) {
            onProgress.invoke(counter.incrementAndGet(), progressTotal, "压缩图片")
        }
        AppLogger.d(
            BITMAP_TRACE_TAG,
            "saveResultsAsZip materialized count=${files.size}"
        )
        // Logged and rethrown unchanged; no ZIP exists yet, so there is nothing to clean up.
        val zipFile = try {
            BitmapLoader.writeZip(
                context,
                files,
                "film_batch_",
                true
            ) { current, _ ->
                onProgress.invoke(files.size + current, progressTotal, "写入ZIP")
            }
        } catch (e: Exception) {
            AppLogger.e(
                BITMAP_TRACE_TAG,
                "saveResultsAsZip zipBuild failed count=${files.size}",
                e
            )
            throw e
        }
        AppLogger.d(
            BITMAP_TRACE_TAG,
            "saveResultsAsZip zipBuilt file=${zipFile.absolutePath} exists=${zipFile.exists()} size=${zipFile.length()}"
        )
        // The finally block deletes the temporary ZIP after saveFile returns or throws, so it
        // never outlives this call.
        try {
            onProgress.invoke(progressTotal, progressTotal, "保存ZIP")
            val saveName = ExportNaming.zipFileName(zipFileName, "$resolvedPrefix$stamp")
            AppLogger.d(
                BITMAP_TRACE_TAG,
                "saveResultsAsZip saveFile start name=$saveName file=${zipFile.absolutePath} size=${zipFile.length()}"
            )
            // Runs on the IO dispatcher here because this function is not otherwise on an IO
            // context.
            val uri = withContext(Dispatchers.IO) {
                MediaExport.saveFile(
                    context,
                    zipFile,
                    saveName,
                    "application/zip"
                )
            }
            AppLogger.d(
                BITMAP_TRACE_TAG,
                "saveResultsAsZip saveFile done name=$saveName uri=$uri"
            )
        } catch (e: Exception) {
            AppLogger.e(
                BITMAP_TRACE_TAG,
                "saveResultsAsZip saveFile failed zip=${zipFile.absolutePath} exists=${zipFile.exists()} size=${runCatching { zipFile.length() }.getOrNull()}",
                e
            )
            throw e
        } finally {
            AppLogger.w(
                BITMAP_TRACE_TAG,
                "saveResultsAsZip cleanup zip=${zipFile.absolutePath}"
            )
            runCatching { zipFile.delete() }
        }
    }

    /**
     * Each item yields null on success or a message on failure. The result counts successes as
     * total minus messages, so one bad item does not stop the others.
     */
    private suspend fun saveResultsToAlbum(
        context: Context,
        results: List<FilmResultFile>,
        fileNamePrefix: String,
        stamp: Long,
        onProgress: (Int, Int, String) -> Unit
    ): FilmFileSaveResult = coroutineScope {
        onProgress.invoke(0, results.size, "保存中")
        AppLogger.d(
            BITMAP_TRACE_TAG,
            "saveResultsToAlbum start count=${results.size} prefix=$fileNamePrefix stamp=$stamp"
        )
        val parallelism = FilmApplicatorMemoryPolicy.calculateFileSaveParallelism(context, results.size)
        val semaphore = Semaphore(parallelism)
        val memoryScheduler = MemoryPolicies.createScheduler(context, parallelism, 0.46f)
        val completed = AtomicInteger(0)
        val errors = results.mapIndexed { index, result ->
            async(Dispatchers.IO) {
                semaphore.acquire()
                try {
                    try {
                        try {
                            AppLogger.d(
                                BITMAP_TRACE_TAG,
                                "saveResultsToAlbum item start index=$index result=${traceSummary(result)} fileExists=${result.file.exists()}"
                            )
                            if (result.file.exists()) {
                                memoryScheduler.withMemory(estimateResultExportMemory(result)) {
                                    // Uses the index in the original list, unlike
                                    // materializeResults, so names keep gaps where files are
                                    // missing.
                                    val name = ExportNaming.fileName(fileNamePrefix, index, result.format.ext, stamp)
                                    saveSingleToAlbum(context, result, name)
                                }
                                AppLogger.d(
                                    BITMAP_TRACE_TAG,
                                    "saveResultsToAlbum item done index=$index result=${traceSummary(result)}"
                                )
                                // Null marks success and is dropped by mapNotNull below.
                                null
                            } else {
                                AppLogger.e(
                                    BITMAP_TRACE_TAG,
                                    "album source missing index=$index total=${results.size} result=${traceSummary(result)}",
                                    null
                                )
                                "第 ${index + 1} 张文件已被系统清理"
                            }
                        } catch (e: SaveAbortedException) {
                            // Fails the whole batch instead of being recorded for this item.
                            throw e
                        } catch (e: CancellationException) {
                            // Rethrown so coroutine cancellation ends the batch instead of being
                            // recorded as an item error.
                            throw e
                        } catch (e: Exception) {
                            AppLogger.e(
                                BITMAP_TRACE_TAG,
                                "saveResultsToAlbum item fail index=$index total=${results.size} completed=${completed.get()} parallelism=$parallelism result=${traceSummary(result)}",
                                e
                            )
                            "第 ${index + 1} 张: ${e.message}"
                        }
                    } finally {
                        // Counts every item whether it saved, was missing or failed, so progress
                        // always ends at results.size. E.g. 3 items with one missing gives
                        // progress 1, 2, 3 and a result of 2 of 3 with one message.
                        onProgress.invoke(completed.incrementAndGet(), results.size, "保存中")
                    }
                } finally {
                    semaphore.release()
                }
            }
        }.awaitAll().mapNotNull { it }
        // Missing source files count as failures here; the ZIP path leaves them out and lists them.
        FilmFileSaveResult(
            results.size - errors.size,
            results.size,
            errors
        )
    }

    /**
     * ALBUM saves items individually; every other mode takes the ZIP path.
     * ExportPreconditions.check runs before any file work.
     */
    suspend fun saveResults(
        context: Context,
        results: List<FilmResultFile>,
        exportMode: ExportMode,
        fileNamePrefix: String,
        zipFileName: String,
        onProgress: (Int, Int, String) -> Unit
    ): FilmFileSaveResult {
        val stamp = System.currentTimeMillis()
        AppLogger.d(
            BITMAP_TRACE_TAG,
            "saveResults start mode=$exportMode count=${results.size} prefix=$fileNamePrefix zipName=$zipFileName"
        )
        ExportPreconditions.check(context)
        return if (exportMode == ExportMode.ALBUM) {
            saveResultsToAlbum(context, results, fileNamePrefix, stamp, onProgress)
        } else {
            // The ZIP skips results whose file is gone; they are listed as failures, as in the
            // album path.
            val missing = results.withIndex().filter { !it.value.file.exists() }.map { "第 ${it.index + 1} 张文件已被系统清理" }
            saveResultsAsZip(context, results, fileNamePrefix, zipFileName, stamp, onProgress)
            AppLogger.d(
                BITMAP_TRACE_TAG,
                "saveResults zipDone count=${results.size} prefix=$fileNamePrefix zipName=$zipFileName"
            )
            FilmFileSaveResult(results.size - missing.size, results.size, missing)
        }
    }

    /**
     * Non-raw files are copied as they are. Raw non-PNG results are decoded to a Bitmap and
     * compressed with the result's format and quality. Raw PNG results are first written to a temp
     * image file, which is then saved.
     */
    suspend fun saveSingleToAlbum(
        context: Context,
        result: FilmResultFile,
        fileName: String
    ) {
        if (!result.rawArgb) {
            MediaExport.saveFile(
                context,
                result.file,
                fileName,
                result.format.mime
            )
            return
        }

        if (result.format != FilmExportFormat.PNG) {
            // A failed load is treated like a vanished file and reported with the same message.
            val bitmap = FilmApplicatorResultStore.loadFullBitmap(result)
                ?: throw IllegalStateException("结果文件已被系统清理，请重新生成")
            try {
                MediaExport.saveBitmap(
                    context,
                    bitmap,
                    result.format.toCompressFormat(),
                    result.quality,
                    fileName,
                    result.format.mime
                )
            } finally {
                // In finally so the pixel memory is released even when saving throws; the check
                // skips a bitmap that is already recycled.
                if (!bitmap.isRecycled) bitmap.recycle()
            }
            return
        }

        // Only the temp file name gets the extension; the media store name stays fileName.
        val name = "$fileName.${result.format.ext}"
        val file = FilmApplicatorResultStore.exportToTempImageFile(context, result, name)
        MediaExport.saveFile(
            context,
            file,
            fileName,
            result.format.mime
        )
    }

    suspend fun shareResults(
        context: Context,
        results: List<FilmResultFile>
    ) {
        val stamp = System.currentTimeMillis()
        AppLogger.d(
            BITMAP_TRACE_TAG,
            "shareResults start count=${results.size}"
        )
        val files = materializeResults(context, results, "film_", stamp)
        MediaExport.shareFiles(
            context,
            files.map { it.second },
            "分享图片",
            "image/*"
        )
    }

    suspend fun shareResultsAsZip(
        context: Context,
        results: List<FilmResultFile>,
        fileNamePrefix: String,
        zipFileName: String
    ) {
        val stamp = System.currentTimeMillis()
        // Unlike the save path, this has no progress reporting and no extra log around a failed
        // writeZip.
        val estimate = estimateBatchBytes(results)
        BitmapLoader.ensureFreeSpace(
            context,
            "打包贴膜机分享ZIP",
            estimate
        )
        val resolvedPrefix = ExportNaming.zipBaseName(fileNamePrefix)
        AppLogger.d(
            BITMAP_TRACE_TAG,
            "shareResultsAsZip start count=${results.size} prefix=$fileNamePrefix resolvedPrefix=$resolvedPrefix zipName=$zipFileName"
        )
        val files = materializeResults(context, results, fileNamePrefix, stamp)
        AppLogger.d(
            BITMAP_TRACE_TAG,
            "shareResultsAsZip materialized count=${files.size}"
        )
        // The progress callback is a no-op because this path reports no progress.
        val zipFile = BitmapLoader.writeZip(context, files, "film_batch_", true) { _, _ -> }
        AppLogger.d(
            BITMAP_TRACE_TAG,
            "shareResultsAsZip zipBuilt file=${zipFile.absolutePath} exists=${zipFile.exists()} size=${zipFile.length()}"
        )
        try {
            val zipName = ExportNaming.zipFileName(zipFileName, "$resolvedPrefix$stamp")
            MediaExport.shareFile(
                context,
                zipFile,
                zipName,
                "application/zip",
                "分享压缩包"
            )
        } finally {
            AppLogger.w(
                BITMAP_TRACE_TAG,
                "shareResultsAsZip cleanup zip=${zipFile.absolutePath}"
            )
            // Deleted once shareFile returns or throws.
            runCatching { zipFile.delete() }
        }
    }

}

private const val BITMAP_TRACE_TAG = "FilmBitmapTrace"

/**
 * One-line description of a result used in every per-item log message of this exporter.
 */
internal fun traceSummary(filmResultFile: FilmResultFile): String =
    "file=${filmResultFile.file.name} rawArgb=${filmResultFile.rawArgb} format=${filmResultFile.format.ext} size=${filmResultFile.width}x${filmResultFile.height}"
