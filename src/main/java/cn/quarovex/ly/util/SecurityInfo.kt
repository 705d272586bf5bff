/*
 * Plain holders for an account's security view: its account, password flag and bound ids, plus one
 * IdentityInfo per linked provider.
 */
package cn.quarovex.ly.util

data class IdentityInfo(
    val provider: String,
    val displayId: String?,
    val displayName: String?,
    val maskedExternalId: String?,
    val boundAt: String?
)

data class SecurityInfo(
    val account: String,
    val hasPassword: Boolean,
    val qqNumber: String?,
    val wechatId: String?,
    val identities: List<IdentityInfo>,
    val canUnbind: Boolean
)
