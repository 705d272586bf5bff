package export

/** Where results go: each image into the album, or all of them into one ZIP file. */
enum class ExportMode { ALBUM, ZIP }

/** Everything the shared export panel shows and calls; the mode is handed back by its name. */
class ExportOptionsConfig(
    val exportMode: ExportMode,
    val exportPrefix: String,
    val onExportPrefixChange: (String) -> Unit,
    val toolKey: String,
    val saved: Boolean,
    val enabled: Boolean,
    val saveLabel: String,
    val zipSaveLabel: String,
    val shareLabel: String,
    val shareZipLabel: String,
    val onModeChange: (String) -> Unit,
    val onSave: () -> Unit,
    val onZipExport: (ZipExportRequest) -> Unit,
    val onShare: () -> Unit,
    val onShareAsZip: (String) -> Unit,
)

/** A ZIP waiting for its file name and prefix; ZipExportDialog answers it through onConfirm. */
class ZipExportRequest(
    val defaultName: String,
    val exportPrefix: String,
    val onConfirm: (Result) -> Unit,
) {
    data class Result(val fileName: String, val exportPrefix: String)
}

/** A file waiting to be saved into the resource library. */
class SourceFileOptions(
    val fileName: String,
    val bytes: ByteArray,
    val mimeType: String,
)
