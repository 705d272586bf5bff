/*
 * Wraps a single required task_id string, which has no default.
 */
package cn.quarovex.ly.util

data class CommunityPublishRequest(
    val task_id: String
)
