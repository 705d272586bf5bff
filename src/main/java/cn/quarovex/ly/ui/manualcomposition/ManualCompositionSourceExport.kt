package cn.quarovex.ly.ui.manualcomposition

/**
 * 导出 `.xiaotu` 源文件所需的文件名、原始字节与 MIME 类型。
 */
data class ManualCompositionSourceExport(
    val fileName: String,
    val bytes: ByteArray,
    val mimeType: String
)
