package cn.quarovex.ly.ui.filmapplicator

import android.content.Context
import fileexport.NamedFile

/**
 * 导出前准备：按顺序命名为 film_N.ext；rawArgb 结果先导出为临时图片文件。
 */
private suspend fun prepareNamedFiles(filesToSave: List<FilmResultFile>, context: Context): List<NamedFile> {
    return filesToSave.mapIndexed { i, f ->
        val displayName = "film_${i + 1}.${f.format.ext}"
        // rawArgb results are written to a temporary image first; others reuse their file.
        val src = if (f.rawArgb) {
            FilmApplicatorResultStore.exportToTempImageFile(context, f, displayName)
        } else {
            f.file
        }
        val mime = when (f.format) {
            FilmExportFormat.PNG -> "image/png"
            FilmExportFormat.JPEG -> "image/jpeg"
            FilmExportFormat.WEBP -> "image/webp"
        }
        NamedFile(file = src, displayName = displayName, mimeType = mime)
    }
}
