/*
 * Update-check result: whether an update exists, the current version string, and an optional
 * update payload.
 */
package cn.quarovex.ly.util

data class AppUpdateCheckResponseDto(
    val has_update: Boolean,
    val current_version: String,
    val update: AppUpdatePayloadDto?,
)
