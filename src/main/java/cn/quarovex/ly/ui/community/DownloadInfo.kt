package cn.quarovex.ly.ui.community

/** 附件链接信息 */
data class DownloadInfo(
    val id: Long = 0L,
    val file_name: String = "",
    val file_url: String = "",
    val mime_type: String = "",
    val file_size: Long = 0L
)
