package cn.quarovex.ly.ui.community

class CommunityApi {
    /**
     * Each node holds its children as the same type, so one value carries a whole category tree of
     * any depth.
     */
    data class CategoryNode(
        val id: Long = 0, val parent_id: Long? = null, val name: String = "",
        val slug: String = "", val icon: String = "", val level: Int = 1,
        val post_count: Int = 0,
        val children: List<CategoryNode> = emptyList(),
    )

    data class CategoryBrief(val id: Long = 0, val name: String = "", val path: String = "")

    /**
     * Every parameter has a default, so Kotlin also generates a no-argument constructor; status
     * defaults to "published".
     */
    data class CommentItem(
        val id: Long = 0, val post_id: Long = 0, val root_id: Long? = null,
        val parent_id: Long? = null, val reply_to_nickname: String = "",
        val content: String = "", val author: AuthorInfo = AuthorInfo(),
        val like_count: Int = 0, val liked: Boolean = false,
        val is_accepted: Boolean = false, val status: String = "published",
        val created_at: String? = null,
        val replies: List<CommentItem> = emptyList(),
        val reply_count: Int = 0, val post_title: String = "",
    )
}
