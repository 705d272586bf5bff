package cn.quarovex.ly.util

data class InviteLeaderboardEntry(
    val rank: Int,
    val user_id: Long,
    val nickname: String?,
    val avatar_url: String?,
    val invite_count: Int
)

/** The invite leaderboard of one board (e.g. "week", "month", "all"). */
data class InviteLeaderboard(
    val board: String,
    val items: List<InviteLeaderboardEntry> = emptyList(),
    val my_invite_count: Int = 0
)
