/*
 * Immutable announcement record with title, content, type, enabled flag, optional start/end
 * strings and sort order.
 */
package cn.quarovex.ly.util

data class AnnouncementDto(
    val id: Long,
    val title: String,
    val content: String,
    val ann_type: String,
    val enabled: Boolean,
    val start_at: String?,
    val end_at: String?,
    val sort_order: Int
)
