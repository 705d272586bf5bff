/*
 * Free period start and end as optional strings, plus a flag for whether it is active.
 */
package cn.quarovex.ly.util

data class FreePeriodInfoDto(
    val free_period_start: String?,
    val free_period_end: String?,
    val is_active: Boolean
)
