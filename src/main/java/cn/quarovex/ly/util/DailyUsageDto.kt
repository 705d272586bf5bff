/*
 * Carries licence status, level, plan label, an optional free period and per-feature quotas.
 */
package cn.quarovex.ly.util

data class DailyUsageDto(
    val is_licensed: Boolean,
    val current_level: String,
    val license_plan_label: String,
    val free_period: FreePeriodInfoDto?,
    val features: List<FeatureQuota>
)
