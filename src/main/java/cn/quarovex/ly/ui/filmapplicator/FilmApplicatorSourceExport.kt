package cn.quarovex.ly.ui.filmapplicator

/**
 * 源图片导出数据：文件名、字节内容与 MIME 类型。
 */
data class FilmApplicatorSourceExport(
    val fileName: String,
    val bytes: ByteArray,
    val mimeType: String,
)
