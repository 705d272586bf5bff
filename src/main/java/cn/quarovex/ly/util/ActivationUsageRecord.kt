/*
 * Immutable value holder for one activation usage entry; only plan_label may be omitted when
 * constructing.
 */
package cn.quarovex.ly.util

data class ActivationUsageRecord(
    val code_masked: String,
    val status: String,
    val source: String?,
    val duration_days: Int,
    val plan_label: String? = null,
    val used_at: String?,
    val valid_from: String?,
    val valid_to: String?,
)
