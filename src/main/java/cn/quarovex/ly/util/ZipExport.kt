package cn.quarovex.ly.util

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ZipExport {
    /** Writes each bitmap as a PNG entry into a new ZIP in the cache folder; the caller deletes it. */
    fun createZip(context: Context, entries: List<Pair<String, Bitmap>>, filePrefix: String): File {
        val file = File.createTempFile(filePrefix, ".zip", context.cacheDir)
        ZipOutputStream(file.outputStream().buffered()).use { zip ->
            entries.forEach { (name, bitmap) ->
                zip.putNextEntry(ZipEntry(name))
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, zip)
                zip.closeEntry()
            }
        }
        return file
    }
}
