/*
 * Describes one membership plan by key, name, length in days and description.
 */
package cn.quarovex.ly.util

data class MembershipPlan(
    val plan_key: String,
    val plan_name: String,
    val duration_days: Int,
    val description: String,
)
