package cn.quarovex.ly.ui.community

/** 社区配置 */
data class CommunityConfig(
    val enabled: Boolean = true,
    val allow_comment: Boolean = true,
    val post_max_images: Int = 20,
    val attachment_max_mb: Int = 50,
    val attachment_max_count: Int = 5,
    val page_size: Int = 20,
    val review_mode: String = "manual",
    val post_kinds: List<String> = emptyList()
)
