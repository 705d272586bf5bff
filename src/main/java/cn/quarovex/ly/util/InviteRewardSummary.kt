/*
 * Summarizes a user's invite rewards: claimable and claimed counts and days, step sizes, point
 * totals and per-invite rates. Every field after days_per_claim has a default: auto_grant is true
 * and the rest are zero.
 */
package cn.quarovex.ly.util

data class InviteRewardSummary(
    val claim_mode: String,
    val claimable_invite_count: Int,
    val claimable_days: Int,
    val claimed_invite_count: Int,
    val claimed_days: Int,
    val step_invite_count: Int,
    val days_per_claim: Int,
    val auto_grant: Boolean = true,
    val claimable_points: Int = 0,
    val earned_points: Int = 0,
    val valid_invite_count: Int = 0,
    val pending_invite_count: Int = 0,
    val points_per_invite: Int = 0,
    val invitee_points_per_invite: Int = 0,
    val required_usage_count: Int = 0
)
