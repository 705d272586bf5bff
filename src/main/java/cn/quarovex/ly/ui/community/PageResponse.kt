package cn.quarovex.ly.ui.community

/**
 * One page of results; defaults give an empty first page with has_more false.
 */
data class PageResponse<T>(
    val items: List<T> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val page_size: Int = 20,
    val has_more: Boolean = false
)
