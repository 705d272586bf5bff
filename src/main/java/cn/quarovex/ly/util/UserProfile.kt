/*
 * Describes a user account; qq and avatar_url may be null.
 */
package cn.quarovex.ly.util

data class UserProfile(
    val id: Long,
    val account: String,
    val qq: String?,
    val nickname: String,
    val avatar_url: String?,
    val status: String
)
