/*
 * Groups category, style and sort lists, each of which defaults to empty when omitted.
 */
package cn.quarovex.ly.util

import cn.quarovex.ly.util.AiDrawingManager.StyleItem

data class CommunityConfigResponse(
    val categories: List<CommunityCategoryItem> = emptyList(),
    val styles: List<StyleItem> = emptyList(),
    val sorts: List<CommunitySortItem> = emptyList()
)
