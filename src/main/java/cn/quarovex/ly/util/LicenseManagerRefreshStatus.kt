package cn.quarovex.ly.util

import android.util.Log
import cn.quarovex.ly.util.LicenseManager.StatusResponseDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * 刷新授权状态
 *
 * 调用 GET /api/v1/license/status 获取：
 * - is_licensed（是否授权）
 * - license_type / license_plan_label（授权信息）
 * - invite_code / invite_code_change_count / invite_code_max_changes / can_change_invite_code（邀请码信息）
 * - activation_usage_records（授权记录/分发详情）
 * - renewal_records（续费记录）
 * - invite_records（邀请记录）
 * - parent_invite_code / parent_bound_at（上级绑定信息）
 * - features（功能配额列表）
 */
suspend fun LicenseManager.refreshStatus(): Result<Unit> =
    withContext(Dispatchers.IO) {
        // 切号 guard：捕获入口 epoch 与会话状态
        val refreshSnap = cn.quarovex.ly.util.AuthManager.getSessionSnapshot()
        // Epoch captured on entry; every later check compares against it, so results for a
        // previous account are never applied.
        val refreshEpoch = refreshSnap.first
        val refreshSession = refreshSnap.second
        // Logged out is not an error: returns success without any request.
        if (!refreshSession.isLoggedIn) return@withContext Result.success(Unit)

        // accessToken 为空时视为会话尚未就绪
        val refreshToken = refreshSession.accessToken
        // A null token fails instead of succeeding, so callers can tell the refresh did not
        // happen.
        if (refreshToken == null) {
            Log.w("LicenseManager", "[refreshStatus] skip: accessToken is null (transient?)")
            return@withContext Result.failure(Exception("accessToken 未就绪"))
        }

        try {
            val url = "${cn.quarovex.ly.util.AuthManager.baseUrl}/api/v1/license/status"

            val request = Request.Builder()
                .url(url)
                .get()
                .addHeader("Authorization", "Bearer $refreshToken")
                .build()

            val response = httpClient.newCall(request).execute()
            val responseBody = response.body?.string() ?: throw Exception("空响应")
            // Checked before the status code is read; an account switch during the call makes
            // check throw, and the catch turns it into a failure.
            synchronized(cn.quarovex.ly.util.AuthManager) {
                check(refreshEpoch == cn.quarovex.ly.util.AuthManager.sessionEpoch) { "登录账号已变化，请重新操作" }
            }

            when {
                response.code == 401 -> {
                    Log.w("LicenseManager", "[refreshStatus] 401, attempting token refresh...")
                    // The retry happens only if the session captured on entry is still current;
                    // otherwise it fails as expired.
                    val refreshed = cn.quarovex.ly.util.AuthManager.isSessionCurrent(refreshEpoch)
                    if (!refreshed) return@withContext Result.failure(Exception("登录已过期"))
                    val currentSession =
                        synchronized(cn.quarovex.ly.util.AuthManager) {
                            check(refreshEpoch == cn.quarovex.ly.util.AuthManager.sessionEpoch) { "登录账号已变化，请重新操作" }
                            cn.quarovex.ly.util.AuthManager.authState.value
                        }
                    val retryRequest = Request.Builder()
                        .url(url)
                        .get()
                        .addHeader("Authorization", "Bearer ${currentSession.accessToken}")
                        .build()
                    // One retry only; a second non-success response goes to the error-parsing
                    // branch below.
                    val retryResponse = httpClient.newCall(retryRequest).execute()
                    val retryBody = retryResponse.body?.string() ?: throw Exception("空响应")
                    synchronized(cn.quarovex.ly.util.AuthManager) {
                        check(refreshEpoch == cn.quarovex.ly.util.AuthManager.sessionEpoch) { "登录账号已变化，请重新操作" }
                    }
                    if (!retryResponse.isSuccessful) {
                        val parsed =
                            synchronized(cn.quarovex.ly.util.AuthManager) {
                                check(refreshEpoch == cn.quarovex.ly.util.AuthManager.sessionEpoch) { "登录账号已变化，请重新操作" }
                                cn.quarovex.ly.util.ApiErrorParser.parse(retryBody)
                            }
                        return@withContext Result.failure(Exception(parsed.detail ?: "刷新授权状态失败 (${retryResponse.code})"))
                    }
                    val dto = gson.fromJson(retryBody, StatusResponseDto::class.java)
                    // For a duplicate feature_key, associateBy keeps the last entry.
                    val featuresMap = dto.features.associateBy { it.feature_key }
                    // 写入前校验 epoch，避免切号后把旧账号的数据写入状态
                    synchronized(cn.quarovex.ly.util.AuthManager) {
                        check(refreshEpoch == cn.quarovex.ly.util.AuthManager.sessionEpoch) { "登录账号已变化，请重新操作" }
                        applyStatus(dto, featuresMap)
                    }
                    Result.success(Unit)
                }
                response.isSuccessful -> {
                    val dto = gson.fromJson(responseBody, StatusResponseDto::class.java)
                    val featuresMap = dto.features.associateBy { it.feature_key }
                    // 写入前校验 epoch，避免切号后把旧账号的数据写入状态
                    synchronized(cn.quarovex.ly.util.AuthManager) {
                        check(refreshEpoch == cn.quarovex.ly.util.AuthManager.sessionEpoch) { "登录账号已变化，请重新操作" }
                        applyStatus(dto, featuresMap)
                    }
                    Result.success(Unit)
                }
                else -> {
                    val parsed =
                        synchronized(cn.quarovex.ly.util.AuthManager) {
                            check(refreshEpoch == cn.quarovex.ly.util.AuthManager.sessionEpoch) { "登录账号已变化，请重新操作" }
                            cn.quarovex.ly.util.ApiErrorParser
                                .parse(responseBody)
                        }
                    Log.w("LicenseManager", "[refreshStatus] FAILED: ${response.code} detail=${parsed.detail}")
                    Result.failure(Exception(parsed.detail ?: "刷新授权状态失败 (${response.code})"))
                }
            }
        } catch (e: Exception) {
            // Network, JSON and epoch-check errors all end up here as Result.failure.
            Log.e("LicenseManager", "[refreshStatus] EXCEPTION: ${e.javaClass.simpleName}: ${e.message}", e)
            AppLogger.error(AppLogger.LICENSE, "刷新授权状态失败", e)
            Result.failure(e)
        }
    }

/** 将接口返回的授权状态写入 state 并持久化 */
private fun LicenseManager.applyStatus(
    dto: StatusResponseDto,
    featuresMap: Map<String, FeatureQuota>,
) {
    // Null fields get defaults: zero counts, empty lists, false for can-change. The plan label is
    // derived from the grant and expiry times when the server omits it.
    _licenseState.value =
        LicenseState(
            isLicensed = dto.is_licensed,
            licenseType = dto.license_type,
            licensePlanLabel = dto.license_plan_label
                ?: LicensePlanFormatter.licensePlanLabelOf(dto.granted_at, dto.expires_at),
            currentLevel = dto.current_level ?: "普通用户",
            grantedAt = dto.granted_at,
            expiresAt = dto.expires_at,
            inviteCode = dto.invite_code,
            inviteCodeChangeCount = dto.invite_code_change_count ?: 0,
            inviteCodeMaxChanges = dto.invite_code_max_changes ?: 0,
            canChangeInviteCode = dto.can_change_invite_code ?: false,
            parentInviteCode = dto.parent_invite_code,
            parentBoundAt = dto.parent_bound_at,
            inviteRecords = dto.invite_records ?: emptyList(),
            inviteRewardSummary = dto.invite_reward_summary,
            renewalRecords = dto.renewal_records ?: emptyList(),
            activationUsageRecords = dto.activation_usage_records ?: emptyList(),
            membershipPlans = dto.membership_plans ?: emptyList(),
            features = featuresMap,
            lastRefreshAt = System.currentTimeMillis(),
        )
    // Runs after the state is replaced, so the persisted copy matches what observers just
    // received.
    persistLicenseState()
}
