package cn.quarovex.ly.ui.community

/**
 * Only holds PostBrief. Every PostBrief property has a default, so Kotlin also emits a no-argument
 * constructor; a bare PostBrief() yields empty strings, zeros and false, while content_type,
 * post_kind, card_style and channel have fixed values and published_at alone is null.
 */
class CommunityApi
{
    /** 帖子摘要 */
    data class PostBrief(
        val id: Long = 0L,
        val title: String = "",
        val summary: String = "",
        val cover_url: String = "",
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
        val asset_count: Int = 0,
        val is_pinned: Boolean = false,
        val is_featured: Boolean = false,
        val channel: String = "user",
        val is_promoted: Boolean = false,
        val liked: Boolean = false,
        val favorited: Boolean = false,
        val status: String = "",
        val published_at: String? = null,
        /**
         * 审核驳回原因。
         */
        val reject_reason: String = "",
        /**
         * 自动审核备注。
         */
        val auto_review_note: String = "",
        /**
         * AI 审核结论标签。
         */
        val ai_verdict: String = "",
        /**
         * 稿件累计申诉次数。
         */
        val appeal_count: Int = 0,
        /**
         * 是否允许作者发起申诉。
         */
        val can_appeal: Boolean = false,
    )

}
