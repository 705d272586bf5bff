package cn.quarovex.ly.util

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.StatFs
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Picked images copied into the app's cache, decoding, and memory and storage checks. */
object BitmapLoader {

    /**
     * Copies [uri] into cacheDir/[dir] and returns the copy's uri. With [normalizeOrientation] a
     * photo whose EXIF says it is rotated is stored upright. The copy is named after the source,
     * so picking the same image again reuses it unless [replaceExisting] is set.
     */
    fun cacheUri(
        context: Context,
        uri: Uri,
        prefix: String,
        dir: String = "uri_cache",
        normalizeOrientation: Boolean = false,
        replaceExisting: Boolean = false,
    ): Uri {
        val folder = File(context.cacheDir, dir).apply { mkdirs() }
        val target = File(folder, "${prefix}_${uri.toString().hashCode().toUInt()}")
        if (target.exists() && !replaceExisting) return Uri.fromFile(target)
        val input = context.contentResolver.openInputStream(uri) ?: error("无法读取图片: $uri")
        input.use { source -> target.outputStream().use { source.copyTo(it) } }
        if (normalizeOrientation) {
            val degrees = when (ExifInterface(target.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            if (degrees != 0f) {
                val bitmap = BitmapFactory.decodeFile(target.absolutePath) ?: error("无法解码图片: $uri")
                val upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees) }, true)
                target.outputStream().use { upright.compress(Bitmap.CompressFormat.PNG, 100, it) }
                bitmap.recycle()
                upright.recycle()
            }
        }
        return Uri.fromFile(target)
    }

    /** Width and height without decoding the pixels, or null when the image can't be read. */
    fun decodeBounds(context: Context, uri: Uri): Pair<Int, Int>? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        runCatching { context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) } }
        return if (options.outWidth > 0 && options.outHeight > 0) options.outWidth to options.outHeight else null
    }

    /** The full image. */
    fun decodeBitmap(context: Context, uri: Uri): Bitmap =
        MediaExport.decodeBitmap(context, uri, Int.MAX_VALUE) ?: error("无法解码图片: $uri")

    /** The image sampled down by powers of two until its longer side is within [maxDim]. */
    fun decodeSampledBitmap(context: Context, uri: Uri, maxDim: Int): Bitmap =
        MediaExport.decodeBitmap(context, uri, maxDim) ?: error("无法解码图片: $uri")

    /** A small copy whose longer side is [size] at most, for lists and tiles. */
    fun loadThumbnail(context: Context, uri: Uri, size: Int): Bitmap {
        val sampled = decodeSampledBitmap(context, uri, size * 2)
        val scale = size.toFloat() / maxOf(sampled.width, sampled.height)
        if (scale >= 1f) return sampled
        val thumbnail = Bitmap.createScaledBitmap(sampled, maxOf(1, (sampled.width * scale).toInt()), maxOf(1, (sampled.height * scale).toInt()), true)
        if (thumbnail !== sampled) sampled.recycle()
        return thumbnail
    }

    /** Failures of reading, decoding or memory that loading images is known to meet. */
    fun isKnownFailure(t: Throwable): Boolean =
        t is OutOfMemoryError || t is java.io.IOException || t is SecurityException

    /** Deletes the cached copy behind [uri]; uris outside the app's cache are left alone. */
    fun deleteUri(context: Context, uri: Uri) {
        val path = uri.path ?: return
        if (uri.scheme == "file" && path.startsWith(context.cacheDir.absolutePath)) File(path).delete()
    }

    fun availableMemoryBytes(context: Context): Long {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val info = ActivityManager.MemoryInfo().also { manager?.getMemoryInfo(it) }
        val runtime = Runtime.getRuntime()
        val heapFree = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
        return if (info.availMem > 0) minOf(info.availMem, heapFree) else heapFree
    }

    fun formatBytes(bytes: Long): String = when {
        bytes >= 1024L * 1024L -> "%.1fMB".format(bytes / (1024.0 * 1024.0))
        bytes >= 1024L -> "%.1fKB".format(bytes / 1024.0)
        else -> "${bytes}B"
    }

    /** Throws when [bytes] more would not fit in the heap, naming the step ([label]). */
    fun ensureMemoryFor(context: Context, label: String, bytes: Long) {
        val available = availableMemoryBytes(context)
        if (bytes > available) {
            System.gc()
            val after = availableMemoryBytes(context)
            if (bytes > after) throw IllegalStateException("内存不足，无法$label：需要 ${formatBytes(bytes)}，可用 ${formatBytes(after)}")
        }
    }

    /** Throws when the cache's storage has less than [bytes] free. */
    fun ensureFreeSpace(context: Context, label: String, bytes: Long) {
        val free = StatFs(context.cacheDir.absolutePath).availableBytes
        if (bytes > free) throw IllegalStateException("存储空间不足，无法$label：需要 ${formatBytes(bytes)}，剩余 ${formatBytes(free)}")
    }

    fun totalSize(files: List<File>): Long = files.sumOf { it.length() }

    /**
     * Packs the files into a new ZIP in the cache under the given entry names; [onProgress] gets
     * (entries written, total). [store] keeps the entries uncompressed (PNG data gains nothing).
     */
    fun writeZip(
        context: Context,
        entries: List<Pair<String, File>>,
        prefix: String,
        store: Boolean,
        onProgress: (Int, Int) -> Unit,
    ): File {
        val zip = File.createTempFile(prefix, ".zip", context.cacheDir)
        ZipOutputStream(zip.outputStream().buffered()).use { out ->
            if (store) out.setLevel(java.util.zip.Deflater.NO_COMPRESSION)
            entries.forEachIndexed { index, (name, file) ->
                out.putNextEntry(ZipEntry(name))
                file.inputStream().use { it.copyTo(out) }
                out.closeEntry()
                onProgress(index + 1, entries.size)
            }
        }
        return zip
    }
}
