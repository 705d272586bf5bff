/*
 * Stores processed film images as files under the app's private storage and reads them back as
 * bitmaps for preview or export. writeResult encodes a bitmap into the result directory and
 * returns a FilmResultFile describing it. That record drives the later calls: loadPreview and
 * loadFullBitmap decode it, and exportToTempImageFile either hands back the stored file or
 * re-encodes it into the cache. Results that use rawArgb go through their own sampled decode path.
 * clear empties the result directory.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.content.Context
import android.graphics.Bitmap



import cn.quarovex.ly.util.AppLog
import cn.quarovex.ly.util.BitmapLoader

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object FilmApplicatorResultStore {
    /**
     * mkdirs runs on every call and its result is ignored, so callers always get the path even if
     * creation failed.
     */
    fun resultDir(context: Context): File =
        File(context.filesDir, "film_results").apply { mkdirs() }

    /** 导出图片路径。已是最终格式的文件直接返回；否则按最终格式重新压缩到缓存目录。 */
    suspend fun exportToTempImageFile(context: Context, result: FilmResultFile, fileName: String): File = withContext(Dispatchers.IO) {
        AppLog.e(BITMAP_TRACE_TAG, "exportToTempImageFile start result=${result.traceSummary()} fileName=$fileName")
        // When no re-encoding is needed, the stored result file itself is returned, not a copy in
        // the cache directory.
        if (!result.rawArgb && result.storedFormat == result.format) return@withContext result.file
        val exportDir = File(context.cacheDir, "film_export").apply { mkdirs() }
        val target = File(exportDir, fileName)
        // A missing or undecodable result throws IllegalStateException here.
        val bitmap = loadFullBitmap(result) ?: error("结果缓存已损坏，请重新生成")
        AppLog.e(BITMAP_TRACE_TAG, "exportToTempImageFile loaded bitmap result=${result.traceSummary()} bitmap=${bitmap.traceSummary()}")
        // The bitmap is owned by this call, so it is recycled in finally even when encoding
        // throws.
        try {
            bitmap.writeCompressed(target, result.format.toCompressFormat(), result.quality)
            AppLog.e(BITMAP_TRACE_TAG, "exportToTempImageFile compress done result=${result.traceSummary()} file=${target.absolutePath} size=${target.length()} finalFormat=${result.format.ext}")
        } finally {
            AppLog.w(BITMAP_TRACE_TAG, "exportToTempImageFile recycle bitmap=${bitmap.traceSummary()}")
            if (!bitmap.isRecycled) bitmap.recycle()
        }
        // An existing file with the same name in the export directory is overwritten.
        target
    }

    /** 加载全分辨率 Bitmap，用于导出。 */
    fun loadFullBitmap(result: FilmResultFile): Bitmap? {
        AppLog.e(BITMAP_TRACE_TAG, "loadFullBitmap start result=${result.traceSummary()}")
        val bitmap = if (result.rawArgb) {
            loadRawArgb(result, maxSideHint = Int.MAX_VALUE)
        } else {
            android.graphics.BitmapFactory.decodeFile(result.file.absolutePath)
        }
        AppLog.e(BITMAP_TRACE_TAG, "loadFullBitmap done result=${result.traceSummary()} bitmap=${bitmap.traceSummary()}")
        return bitmap
    }

    fun loadPreview(result: FilmResultFile, maxDim: Int = 4096): Bitmap? {
        AppLog.e(BITMAP_TRACE_TAG, "loadPreview start result=${result.traceSummary()} maxDim=$maxDim")
        if (result.rawArgb) {
            return loadRawArgb(result, maxDim)
        }
        // This first pass reads only the dimensions, without allocating pixels.
        val opts = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeFile(result.file.absolutePath, opts)
        val w = opts.outWidth
        val h = opts.outHeight
        // Unreadable or missing files give null here rather than an exception.
        if (w <= 0 || h <= 0) return null

        var sample = 1
        // Doubles the sample size until both sides fit. For example, 6000x4000 with maxDim 4096
        // stops at 2 and gives 3000x2000.
        while (w / sample > maxDim || h / sample > maxDim) sample *= 2
        return android.graphics.BitmapFactory.decodeFile(
            result.file.absolutePath,
            android.graphics.BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888
            }
        ).also { AppLog.e(BITMAP_TRACE_TAG, "loadPreview done result=${result.traceSummary()} bitmap=${it.traceSummary()}") }
    }

    fun writeResult(
        context: Context,
        index: Int,
        bitmap: Bitmap,
        format: FilmExportFormat,
        quality: Int,
        workingRaw: Boolean,
    ): FilmResultFile {
        val dir = resultDir(context)
        val storedFormat = chooseWorkingStorageFormat(format, workingRaw)
        // The name depends only on index and extension, so writing the same index again replaces
        // the earlier file.
        val out = File(dir, "film_${index}.${storedFormat.ext}")
        // Estimates four bytes per pixel, the uncompressed ARGB size. For example, 4000x3000 gives
        // 48,000,000 bytes checked before writing.
        val estimatedBytes = bitmap.width.toLong() * bitmap.height * 4L
        // The index is shown one-based in the message.
        BitmapLoader.ensureFreeSpace(context, "写入贴膜机第 ${index + 1} 张结果", estimatedBytes)
        AppLog.e(BITMAP_TRACE_TAG, "writeResult start index=$index bitmap=${bitmap.traceSummary()} format=${format.ext}")
        bitmap.writeCompressed(out, storedFormat.toCompressFormat(), quality)
        AppLog.e(BITMAP_TRACE_TAG, "writeResult done index=$index file=${out.absolutePath} size=${out.length()} workingFormat=${storedFormat.ext} finalFormat=${format.ext}")
        // Records written here always have rawArgb false, so later loads use the normal decode
        // path.
        return FilmResultFile(
            file = out,
            format = format,
            quality = quality,
            width = bitmap.width,
            height = bitmap.height,
            rawArgb = false,
            storedFormat = storedFormat
        )
    }

    private fun exportRawArgbToPng(result: FilmResultFile, file: File) {
        check(result.file.exists()) { "结果文件已被系统清理，请重新生成" }
        AppLog.e(BITMAP_TRACE_TAG, "exportRawArgbToPng start result=${result.traceSummary()} file=${file.absolutePath}")
        val bitmap = android.graphics.BitmapFactory.decodeFile(result.file.absolutePath)
            ?: error("结果文件已损坏，请重新生成")
        try {
            file.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        } finally {
            if (!bitmap.isRecycled) bitmap.recycle()
        }
        AppLog.e(BITMAP_TRACE_TAG, "exportRawArgbToPng done result=${result.traceSummary()} file=${file.absolutePath} size=${file.length()}")
    }

    private fun loadRawArgb(result: FilmResultFile, maxSideHint: Int): Bitmap? {
        // A file that has been removed yields null, which loadFullBitmap's callers turn into an
        // error.
        if (!result.file.exists()) return null
        // Halves until both sides fit the hint, as loadPreview does; Int.MAX_VALUE keeps full size.
        var sample = 1
        // For example, a width of 10000 with hint 4096 goes 1→2→4 and decodes at 2500 wide.
        while (result.width / sample > maxSideHint || result.height / sample > maxSideHint) sample *= 2
        return android.graphics.BitmapFactory.decodeFile(
            result.file.absolutePath,
            android.graphics.BitmapFactory.Options().apply { inSampleSize = sample }
        )
    }

    fun clear(context: Context) {
        // A null listing is skipped. Files that fail to delete are ignored, and the directory
        // itself is kept.
        resultDir(context).listFiles()?.forEach { runCatching { it.delete() } }
    }
}

private const val BITMAP_TRACE_TAG = "FilmBitmapTrace"

/** Encodes the bitmap into [file]; throws when the encoder refuses. */
private fun Bitmap.writeCompressed(file: File, format: Bitmap.CompressFormat, quality: Int) {
    // The stream is closed even when check throws IllegalStateException for a refused encode.
    file.outputStream().buffered().use { check(compress(format, quality, it)) { "图片编码失败" } }
}

private fun Bitmap?.traceSummary(): String = traceSummary(this)

private fun FilmResultFile.traceSummary(): String =
    "file=${file.name} rawArgb=$rawArgb stored=${storedFormat.ext} format=${format.ext} size=${width}x$height"

// 工作副本始终按所选导出格式保存
internal fun chooseWorkingStorageFormat(format: FilmExportFormat, rawArgb: Boolean): FilmExportFormat {
    return format
}
