package cn.quarovex.ly.ui.community

/**
 * 社区模块数据结构:文件资产与作者信息。
 */
class CommunityApi {

    // 文件资产
    data class AssetItem(
        val id: Long = 0,
        val asset_type: String = "attachment",
        val file_name: String = "",
        val file_url: String = "",
        val thumb_url: String = "",
        val mime_type: String = "",
        val file_size: Long = 0L,
        val width: Int? = null,
        val height: Int? = null,
        val download_count: Int = 0
    ) {
        /**
         * "psd_preview" and "emoji" assets count as images, not just "image".
         */
        val isImage get() = asset_type == "image" || asset_type == "emoji" || asset_type == "psd_preview"
        fun sizeText(): String {
            val k = file_size / 1024.0
            return if (file_size <= 0) "" else {
                // A size of zero or less gives an empty string. Otherwise, for example, 512000
                // bytes is 500 KB, shown as "500 KB", and 1536000 bytes is 1500 KB, shown as "1.5
                // MB". String.format uses the default locale, so the decimal separator may be a
                // comma.
                if (k < 1024) String.format("%.0f KB", k) else String.format("%.1f MB", k / 1024.0)
            }
        }
    }
    data class AssetInput(
        val asset_type: String,
        val file_name: String,
        val file_url: String,
        val thumb_url: String = "",
        val mime_type: String = "",
        val file_size: Long = 0L,
        val sort_order: Int = 0
    )
    /** 待提交的文件资产;toPayload 不含 object_key。 */
    data class AssetDraft(
        val asset_type: String,
        val file_name: String,
        val file_url: String,
        val thumb_url: String = "",
        val mime_type: String = "",
        val file_size: Long = 0L,
        val object_key: String = ""
    ) {
        fun toPayload(): Map<String, Any?> = mapOf(
            "asset_type" to asset_type, "file_name" to file_name, "file_url" to file_url,
            "thumb_url" to thumb_url, "mime_type" to mime_type, "file_size" to file_size
        )
    }

    data class AuthorInfo(val user_id: Long = 0, val nickname: String = "", val avatar_url: String = "")

}
