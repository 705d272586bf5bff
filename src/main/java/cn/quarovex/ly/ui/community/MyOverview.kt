package cn.quarovex.ly.ui.community

/** 我的数据概览 */
data class MyOverview(
    val nickname: String = "",
    val avatar_url: String = "",
    val post_count: Int = 0,
    val liked_count: Int = 0,
    val favorite_count: Int = 0
)
