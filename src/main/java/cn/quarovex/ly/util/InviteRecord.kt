/*
 * Holds one invite binding an inviter to an invitee user by code, with its status, risk and review
 * data. Timestamps are nullable strings, and the four per-side reward fields default to zero or
 * null.
 */
package cn.quarovex.ly.util

data class InviteRecord(
    val id: Long,
    val inviter_user_id: Long,
    val invitee_user_id: Long,
    val invite_code: String,
    val status: String,
    val invalid_reason: String?,
    val risk_level: String,
    val bind_source: String,
    val bound_at: String?,
    val validated_at: String?,
    val reward_granted_at: String?,
    val review_note: String?,
    val reward_claimed_at: String?,
    val inviter_reward_points: Int = 0,
    val invitee_reward_points: Int = 0,
    val inviter_reward_at: String? = null,
    val invitee_reward_at: String? = null
)
