/*
 * Result of using a feature: whether it was allowed, the remaining and today's use counts, and a
 * message.
 */
package cn.quarovex.ly.util

data class UseFeatureResult(
    val allowed: Boolean,
    val remaining: Int,
    val today_used: Int,
    val message: String
)
