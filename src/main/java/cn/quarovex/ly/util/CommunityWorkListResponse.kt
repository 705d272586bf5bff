/*
 * Holds work items and a total, which default to an empty list and zero.
 */
package cn.quarovex.ly.util

import cn.quarovex.ly.util.AiDrawingManager.CommunityWorkResponse

data class CommunityWorkListResponse(
    val items: List<CommunityWorkResponse> = emptyList(),
    val total: Int = 0
)
