package library

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.flow.getAndUpdate
import ui.ZipListSelectionState
import ui.ZipSelectionState

/** One file kept in the resource library; [path] is its absolute path in the app's storage. */
data class LibraryFile(val path: String, val name: String, val size: Long, val modified: Long)

/** The resource library (素材库): plain files in one folder of the app's private storage. */
object ResourceLibrary {
    fun dir(context: Context): File = File(context.filesDir, "resource_library").apply { mkdirs() }

    /**
     * Newest first; [extension] ("xiaotu", "png" ...) keeps only the files that end with it. A ZIP
     * or files shared into the app and not yet taken are imported first.
     */
    fun list(context: Context, extension: String = ""): List<LibraryFile> {
        importShared(context)
        return dir(context).listFiles().orEmpty()
            .filter { it.isFile && (extension.isBlank() || it.extension.equals(extension.trimStart('.'), true)) }
            .sortedByDescending { it.lastModified() }
            .map { LibraryFile(it.absolutePath, it.name, it.length(), it.lastModified()) }
    }

    /** Takes what MainActivity received through a share or view intent into the library. */
    fun importShared(context: Context) {
        ZipSelectionState.flow.getAndUpdate { null }?.let { runCatching { importZip(context, it.uri) } }
        ZipListSelectionState.flow.getAndUpdate { null }?.let { importFiles(context, it.uris) }
    }

    /** Writes [bytes] under [fileName]; an existing name gets a " (2)", " (3)" ... suffix. */
    fun save(context: Context, fileName: String, bytes: ByteArray): LibraryFile {
        val target = uniqueFile(context, fileName)
        target.writeBytes(bytes)
        return LibraryFile(target.absolutePath, target.name, target.length(), target.lastModified())
    }

    fun delete(file: LibraryFile): Boolean = File(file.path).delete()

    /** Unpacks every file entry of a shared ZIP into the library; returns how many were added. */
    fun importZip(context: Context, uri: Uri): Int {
        var count = 0
        context.contentResolver.openInputStream(uri)?.use { input ->
            ZipInputStream(input).use { zip ->
                generateSequence { zip.nextEntry }.filterNot { it.isDirectory }.forEach { entry ->
                    save(context, entry.name.substringAfterLast('/'), zip.readBytes())
                    count++
                }
            }
        }
        return count
    }

    /** Copies shared files into the library under their display names. */
    fun importFiles(context: Context, uris: List<Uri>): Int = uris.count { uri ->
        runCatching {
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@runCatching false
            save(context, displayName(context, uri) ?: "file_${System.currentTimeMillis()}", bytes)
            true
        }.getOrDefault(false)
    }

    private fun displayName(context: Context, uri: Uri): String? =
        runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment

    private fun uniqueFile(context: Context, fileName: String): File {
        val clean = fileName.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "file" }
        val base = clean.substringBeforeLast('.')
        val ext = clean.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        var file = File(dir(context), clean)
        var n = 2
        while (file.exists()) file = File(dir(context), "$base ($n)$ext").also { n++ }
        return file
    }
}
