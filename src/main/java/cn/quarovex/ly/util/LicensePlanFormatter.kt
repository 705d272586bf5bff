package cn.quarovex.ly.util

import java.time.Duration

object LicensePlanFormatter {
    /** A plan's label from its length: 永久 without an expiry, else 年卡/季卡/月卡/周卡 or "N天". */
    fun licensePlanLabelOf(grantedAt: String?, expiresAt: String?): String? {
        val granted = DateUtils.parseInstant(grantedAt) ?: return null
        val expires = DateUtils.parseInstant(expiresAt) ?: return if (expiresAt.isNullOrBlank()) "永久" else null
        val days = Duration.between(granted, expires).toDays()
        return when {
            days >= 365 -> "年卡"
            days >= 90 -> "季卡"
            days >= 30 -> "月卡"
            days >= 7 -> "周卡"
            days > 0 -> "${days}天"
            else -> null
        }
    }
}
