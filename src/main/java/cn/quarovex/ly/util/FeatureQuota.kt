/*
 * One feature's daily free limit, enabled flag, today's use count and remaining allowance.
 */
package cn.quarovex.ly.util

data class FeatureQuota(
    val feature_key: String,
    val feature_name: String,
    val daily_free_limit: Int,
    val enabled: Boolean,
    val today_used: Int,
    val remaining: Int
)
