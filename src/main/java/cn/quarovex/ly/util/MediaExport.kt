/*
 * Gets images and files out of the app. Every save ends in write, which on Android 10 and later
 * inserts a pending MediaStore row in Pictures or Downloads under the XiaoTu folder and publishes
 * it once the bytes are in, and on older versions writes the public folder directly and asks the
 * media scanner to index the file. Share paths encode or copy into the cache share folder, turn
 * each file into a FileProvider uri and open the system chooser; decodeBitmap and displayName read
 * content uris.
 */
package cn.quarovex.ly.util

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.OutputStream

/** Album and Downloads writes through MediaStore, shares through the app's FileProvider, decoding. */
object MediaExport {
    private const val FOLDER = "XiaoTu"

    /**
     * Always lossless PNG into Pictures, whatever extension the file name has.
     */
    fun saveBitmap(context: Context, bitmap: Bitmap, fileName: String) {
        write(context, fileName, "image/png", Environment.DIRECTORY_PICTURES) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    /** Saves the bitmap into the album, encoded as [format] at [quality]. */
    fun saveBitmap(context: Context, bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int, fileName: String, mimeType: String) {
        write(context, fileName, mimeType, Environment.DIRECTORY_PICTURES) { bitmap.compress(format, quality, it) }
    }

    fun saveFile(context: Context, file: File, name: String, mimeType: String) {
        // Only image types go to Pictures; every other type lands in Downloads.
        val directory = if (mimeType.startsWith("image/")) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_DOWNLOADS
        write(context, name, mimeType, directory) { out -> file.inputStream().use { it.copyTo(out) } }
    }

    fun saveBytes(context: Context, bytes: ByteArray, fileName: String, mimeType: String) {
        // Always Downloads, even for an image type.
        write(context, fileName, mimeType, Environment.DIRECTORY_DOWNLOADS) { it.write(bytes) }
    }

    private fun write(context: Context, name: String, mimeType: String, directory: String, body: (OutputStream) -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Pictures uses the images collection; any other directory uses Downloads.
            val collection = if (directory == Environment.DIRECTORY_PICTURES) {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            } else {
                MediaStore.Downloads.EXTERNAL_CONTENT_URI
            }
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                // MediaStore refuses types it does not know, such as a tool's own source format.
                val known = MimeTypeMap.getSingleton().hasMimeType(mimeType)
                put(MediaStore.MediaColumns.MIME_TYPE, if (known) mimeType else "application/octet-stream")
                put(MediaStore.MediaColumns.RELATIVE_PATH, "$directory/$FOLDER")
                // A pending row stays hidden from other apps while body writes, until the update
                // below clears the flag.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(collection, values) ?: error("无法创建文件 $name")
            try {
                (resolver.openOutputStream(uri) ?: error("无法写入文件 $name")).use(body)
                resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            } catch (e: Exception) {
                // A failed write removes the half-made row before the exception goes on, so no
                // empty entry is left behind.
                resolver.delete(uri, null, null)
                throw e
            }
        } else {
            @Suppress("DEPRECATION")
            val dir = File(Environment.getExternalStoragePublicDirectory(directory), FOLDER).apply { mkdirs() }
            val file = File(dir, name)
            file.outputStream().use(body)
            // The scanner gets the given type, not the octet-stream fallback; with a null callback
            // the call returns without waiting for the scan.
            MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf(mimeType), null)
        }
    }

    /** Shares the bitmaps as PNG files through the system chooser. */
    fun shareBitmaps(context: Context, entries: List<Pair<String, Bitmap>>) {
        val uris = entries.map { (name, bitmap) ->
            val file = File(shareDir(context), name)
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            uriFor(context, file)
        }
        // One uri goes as ACTION_SEND with a single stream; more go as ACTION_SEND_MULTIPLE with a
        // list.
        val intent = if (uris.size == 1) {
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.first())
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        }
        startChooser(context, intent.setType("image/png"), "分享图片")
    }

    /** Shares the files as they are through the system chooser. */
    fun shareFiles(context: Context, files: List<File>, chooserTitle: String, mimeType: String) {
        val uris = files.map { uriFor(context, it.copyTo(File(shareDir(context), it.name), overwrite = true)) }
        val intent = if (uris.size == 1) {
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.first())
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        }
        startChooser(context, intent.setType(mimeType), chooserTitle)
    }

    /** Shares a copy of [file] named [name]. */
    fun shareFile(context: Context, file: File, name: String, mimeType: String, chooserTitle: String) {
        val copy = file.copyTo(File(shareDir(context), name), overwrite = true)
        val intent = Intent(Intent.ACTION_SEND).setType(mimeType).putExtra(Intent.EXTRA_STREAM, uriFor(context, copy))
        startChooser(context, intent, chooserTitle)
    }

    private fun shareDir(context: Context): File = File(context.cacheDir, "share").apply { mkdirs() }

    /**
     * getUriForFile throws IllegalArgumentException for a file outside the paths the provider with
     * this authority is set up to expose.
     */
    private fun uriFor(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

    private fun startChooser(context: Context, intent: Intent, title: String) {
        // The read grant travels with the intent so the chosen app can open the content uris;
        // NEW_TASK lets a non-activity context start the chooser.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Decodes the image, sampled down so that its longer side stays within [maxDim]; null if unreadable. */
    fun decodeBitmap(context: Context, uri: Uri, maxDim: Int = 4096): Bitmap? {
        // The first pass reads only the size; its stream is used up, so the pixels are decoded
        // from a second stream.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (context.contentResolver.openInputStream(uri) ?: return null).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Doubles the sample until the longer side fits, e.g. 6000x4000 with maxDim 4096 stops at
        // sample 2, decoding about 3000x2000.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxDim) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.ARGB_8888 }
        return context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }

    /** The name the providing app gives the file, or the uri's last path segment. */
    fun displayName(context: Context, uri: Uri): String? =
        runCatching {
            // A failed query, a null cursor or an empty one all fall back to the uri's last path
            // segment.
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment
}
