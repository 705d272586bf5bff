/*
 * Holds one app update description: target platform and version, changelog lines, update URL, a
 * force flag, and optional package size, checksum and rollout details.
 */
package cn.quarovex.ly.util

data class AppUpdatePayloadDto(
    val platform: String,
    val latest_version: String,
    val release_time: String?,
    val title: String,
    val changelog: List<String>,
    val update_mode: String,
    val update_url: String,
    val force_update: Boolean,
    val apk_name: String?,
    val apk_size_bytes: Long?,
    val checksum: String?,
    val checksum_type: String?,
    val rollout_percent: Int?,
    val min_supported_version: String?,
    val extra_notes: String?
)
