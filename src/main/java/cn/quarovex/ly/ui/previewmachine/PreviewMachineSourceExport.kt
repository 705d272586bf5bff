/*
 * Holds the file name, raw bytes and MIME type for one source export.
 */
package cn.quarovex.ly.ui.previewmachine

data class PreviewMachineSourceExport(
    val fileName: String,
    val bytes: ByteArray,
    val mimeType: String,
)
