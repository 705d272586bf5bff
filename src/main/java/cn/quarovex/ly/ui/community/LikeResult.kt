package cn.quarovex.ly.ui.community

/** 点赞/收藏操作后的状态 */
data class LikeResult(
    val liked: Boolean? = null,
    val like_count: Int? = null,
    val favorited: Boolean? = null,
    val favorite_count: Int? = null
)
