package cn.quarovex.ly.util

/**
 * All three lists default to empty when not passed to the constructor.
 */
data class CommunityConfigResponse(
    val categories: List<CommunityCategoryItem> = emptyList(),
    val styles: List<StyleItem> = emptyList(),
    val sorts: List<CommunitySortItem> = emptyList()
)
