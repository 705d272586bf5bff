/*
 * Holds one license grant: its type, source, duration, grant time, and optional expiry and
 * validity window.
 */
package cn.quarovex.ly.util

/**
 * Only plan_label has a default, which is null.
 */
data class RenewalRecord(
    val record_type: String?,
    val license_type: String,
    val source: String?,
    val duration_days: Int?,
    val plan_label: String? = null,
    val granted_at: String,
    val expires_at: String?,
    val valid_from: String?,
    val valid_to: String?,
    val activation_code_id: Long?,
)
