package cn.quarovex.ly.ui.community

class CommunityApi {
    /**
     * Every property has a default, so Kotlin also generates a no-argument constructor and a
     * PostDetail can be built from partial data; missing lists start empty, counts zero and flags
     * false. Only published_at may be null.
     */
    data class PostDetail(
        val id: Long = 0,
        val title: String = "",
        val summary: String = "",
        val cover_url: String = "",
        val content_html: String = "",
        val content_raw: String = "",
        val content_type: String = "markdown",
        val post_kind: String = "article",
        val card_style: String = "plain",
        val category: CategoryBrief = CategoryBrief(),
        val author: AuthorInfo = AuthorInfo(),
        val tag_names: List<String> = emptyList(),
        val like_count: Int = 0,
        val favorite_count: Int = 0,
        val comment_count: Int = 0,
        val view_count: Int = 0,
        val liked: Boolean = false,
        val favorited: Boolean = false,
        val status: String = "",
        val allow_comment: Boolean = true,
        val reject_reason: String = "",
        val auto_review_note: String = "",
        val ai_verdict: String = "",
        val ai_reason: String = "",
        val appeal_count: Int = 0,
        val can_appeal: Boolean = false,
        val is_author: Boolean = false,
        val capabilities: List<String> = emptyList(),
        val assets: List<AssetItem> = emptyList(),
        val images: List<AssetItem> = emptyList(),
        val attachments: List<AssetItem> = emptyList(),
        val published_at: String? = null
    )
}
