/*
 * Describes an exported file's format, quality and size; storedFormat defaults to the requested
 * format.
 */
package cn.quarovex.ly.ui.filmapplicator

import java.io.File

data class FilmResultFile(
    val file: File,
    val format: FilmExportFormat,
    val quality: Int,
    val width: Int,
    val height: Int,
    val rawArgb: Boolean = true,
    val storedFormat: FilmExportFormat = format
)
