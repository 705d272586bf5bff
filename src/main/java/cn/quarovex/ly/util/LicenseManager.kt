package cn.quarovex.ly.util

import cn.quarovex.ly.util.AuthManager.BASE_URL
import cn.quarovex.ly.util.AuthManager.authState
import cn.quarovex.ly.util.AuthManager.getSessionSnapshot
import cn.quarovex.ly.util.AuthManager.sessionEpoch
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object LicenseManager {
    private val gson = Gson()
    private val httpClient = OkHttpClient()

    data class ActivateResultDto(
        val success: Boolean,
        val license_type: String?,
        val expires_at: String?,
        val message: String?,
    )

    data class BindParentInviteCodeResponseDto(
        val message: String?,
    )

    data class ClaimInviteRewardResponseDto(
        val message: String?,
    )

    /**
     * Emits null whenever the auth state carries no license info, for example before the first
     * status refresh.
     */
    val currentTrialStatus: Flow<TrialStatus?> = authState.map { it.licenseInfo?.toTrialStatus() }

    suspend fun refreshStatus(): Result<LicenseStatusResponseDto> {
        return withContext(Dispatchers.IO) {
            runCatching {
                val snapshot = getSessionSnapshot()
                val state = snapshot.second
                if (!state.isLoggedIn || state.accessToken == null) {
                    kotlin.error("未登录")
                }

                val dto: LicenseStatusResponseDto = runCatchingCancellable {
                    getJson(
                        endpoint = "/api/v1/license/status",
                        epoch = snapshot.first,
                        authAware = true,
                    )
                }.getOrElse { e ->
                    if (e !is ApiException || e.code != 401) throw e
                    // Only a 401 on the current session leads to a token refresh. Any other error,
                    // or a 401 after the account has changed, is rethrown unchanged.
                    if (!isSessionCurrent(snapshot.first)) throw e
                    val refreshed = refreshAccessToken(snapshot.first).getOrThrow()
                    // The retry runs once, with the refreshed token passed in and authAware off,
                    // so a second 401 fails this call instead of starting another refresh.
                    getJson(
                        endpoint = "/api/v1/license/status",
                        epoch = snapshot.first,
                        tokenOverride = refreshed,
                        authAware = false,
                    )
                }
                // The session is checked again after the fetch, so a status fetched for an account
                // that has since logged out or switched is never stored.
                if (!isSessionCurrent(snapshot.first)) {
                    kotlin.error("登录账号已变化，请重新操作")
                }

                // A plan type without its matching expiry is rejected before anything is stored,
                // so the cached license info keeps its previous value.
                if (dto.plan_type == "trial" && dto.trial_expires_at == null) {
                    kotlin.error("服务端数据异常：缺少 trial_expires_at")
                }
                if (dto.plan_type == "paid" && dto.paid_expires_at == null) {
                    kotlin.error("服务端数据异常：缺少 paid_expires_at")
                }

                AuthManager.updateLicenseInfo(
                    LicenseInfo(
                        authorized = dto.authorized,
                        status = dto.status,
                        reason_code = dto.reason_code,
                        reason_message = dto.reason_message,
                        plan_type = dto.plan_type,
                        trial_expires_at = dto.trial_expires_at,
                        paid_expires_at = dto.paid_expires_at,
                        ai_daily_limit = dto.ai_daily_limit,
                        ai_rpm_limit = dto.ai_rpm_limit,
                        ai_daily_used_today = dto.ai_daily_used_today,
                        invite_reward_claimable = dto.invite_reward_claimable,
                        invite_reward_claimed = dto.invite_reward_claimed,
                    ),
                ).getOrThrow()
                dto
            }
        }
    }

    // 刷新授权状态，失败时重试，最多 maxAttempts 次
    private suspend fun refreshStatusWithRetry(maxAttempts: Int): Result<LicenseStatusResponseDto> {
        // maxAttempts counts the first call, and attempts run back to back with no delay. For
        // example, 3 means at most three calls, and 1 or less means exactly one.
        var result = refreshStatus()
        var attempt = 1
        while (result.isFailure && attempt < maxAttempts) {
            attempt++
            result = refreshStatus()
        }
        return result
    }

    suspend fun activate(code: String): Result<ActivateResultDto> {
        return withContext(Dispatchers.IO) {
            val snapshot = getSessionSnapshot()
            val state = snapshot.second
            if (!state.isLoggedIn || state.accessToken == null) return@withContext Result.failure(Exception("未登录"))

            try {
                val url = "$BASE_URL/api/v1/license/activate"
                val json = gson.toJson(mapOf("code" to code))
                val body = json.toRequestBody("application/json".toMediaType())
                val request =
                    Request.Builder()
                        .url(url)
                        .post(body)
                        .addHeader("Authorization", "Bearer ${state.accessToken}")
                        .build()
                val response = httpClient.newCall(request).execute()
                val responseBody = response.body?.string() ?: throw Exception("空响应")
                // Each epoch check runs under the AuthManager lock. A mismatch throws, the catch
                // below turns it into a failed Result, and the response is dropped.
                synchronized(AuthManager) {
                    if (snapshot.first != sessionEpoch) error("登录账号已变化，请重新操作")
                }

                // The body has already been read at this point, so an empty body fails the call
                // even on a 401.
                if (response.code == 401) {
                    android.util.Log.w("LicenseManager", "[activate] 401, attempting token refresh...")
                    if (!AuthManager.tryRefreshToken(snapshot.first)) return@withContext Result.failure(Exception("登录已过期"))
                    // The new token is read from authState only after confirming that the epoch
                    // still matches the session that was refreshed.
                    val currentState =
                        synchronized(AuthManager) {
                            if (snapshot.first != sessionEpoch) error("登录账号已变化，请重新操作")
                            authState.value
                        }
                    val refreshRequest =
                        Request.Builder()
                            .url(url)
                            .post(json.toRequestBody("application/json".toMediaType()))
                            .addHeader("Authorization", "Bearer ${currentState.accessToken}")
                            .build()
                    val refreshResponse = httpClient.newCall(refreshRequest).execute()
                    val refreshBody = refreshResponse.body?.string() ?: throw Exception("空响应")
                    synchronized(AuthManager) {
                        if (snapshot.first != sessionEpoch) error("登录账号已变化，请重新操作")
                    }
                    // A second 401 lands here as an ordinary failure; there is no further refresh.
                    if (!refreshResponse.isSuccessful) {
                        val errResp =
                            synchronized(AuthManager) {
                                if (snapshot.first != sessionEpoch) error("登录账号已变化，请重新操作")
                                ApiErrorParser.parse(refreshBody)
                            }
                        return@withContext Result.failure(Exception(errResp.message ?: "激活失败 (${refreshResponse.code})"))
                    }
                    // In this branch the status refresh result is ignored and not logged, unlike
                    // the main success path below.
                    val result = gson.fromJson(refreshBody, ActivateResultDto::class.java)
                    // 激活后刷新状态以同步授权信息，失败不影响激活结果
                    refreshStatusWithRetry(3)
                    return@withContext Result.success(result)
                }

                if (!response.isSuccessful) {
                    val errResp =
                        synchronized(AuthManager) {
                            if (snapshot.first != sessionEpoch) error("登录账号已变化，请重新操作")
                            ApiErrorParser.parse(responseBody)
                        }
                    android.util.Log.w("LicenseManager", "[activate] FAILED: ${response.code} detail=${errResp.message}")
                    return@withContext Result.failure(Exception(errResp.message ?: "激活失败 (${response.code})"))
                }

                val result = gson.fromJson(responseBody, ActivateResultDto::class.java)

                // 激活成功后刷新授权状态并重试，失败只记录日志
                val refreshStatusRes = refreshStatusWithRetry(3)
                // Activation is still reported as a success even when all three refresh attempts
                // fail.
                if (refreshStatusRes.isFailure) {
                    val t = refreshStatusRes.exceptionOrNull() ?: Exception("refresh after activate failed")
                    AppLogger.logError(AppLogger.TAG, "激活成功但刷新授权状态失败", t)
                }
                Result.success(result)
            } catch (e: Exception) {
                android.util.Log.e("LicenseManager", "[activate] EXCEPTION: ${e::class.java.simpleName}: ${e.message}", e)
                AppLogger.logError(AppLogger.TAG, "激活会员失败", e)
                Result.failure(e)
            }
        }
    }

    suspend fun bindParentInviteCode(parentInviteCode: String): Result<String?> {
        return withContext(Dispatchers.IO) {
            // Reads the live auth state rather than an epoch snapshot, so no account-change check
            // is made. A 401 is reported as a failure with no token refresh.
            val state = authState.value
            if (!state.isLoggedIn || state.accessToken == null) return@withContext Result.failure(Exception("未登录"))
            try {
                val url = "$BASE_URL/api/v1/license/bind-parent-invite-code"
                val json = gson.toJson(mapOf("parent_invite_code" to parentInviteCode))
                val body = json.toRequestBody("application/json".toMediaType())
                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Authorization", "Bearer ${state.accessToken}")
                    .build()
                val response = httpClient.newCall(request).execute()
                val responseBody = response.body?.string() ?: throw Exception("空响应")
                if (!response.isSuccessful) {
                    val msg = ApiErrorParser.parse(responseBody).message
                    return@withContext Result.failure(Exception(msg ?: "绑定失败 (${response.code})"))
                }
                val result = gson.fromJson(responseBody, BindParentInviteCodeResponseDto::class.java)
                // The refresh result is discarded, so a successful bind is returned even if the
                // status refresh fails.
                refreshStatus()
                Result.success(result.message)
            } catch (e: Exception) {
                AppLogger.logError(AppLogger.TAG, "绑定上级邀请码失败", e)
                Result.failure(e)
            }
        }
    }

    suspend fun claimInviteReward(): Result<String?> {
        return withContext(Dispatchers.IO) {
            val state = authState.value
            if (!state.isLoggedIn || state.accessToken == null) return@withContext Result.failure(Exception("未登录"))
            try {
                val url = "$BASE_URL/api/v1/license/claim-invite-reward"
                // This endpoint takes no parameters, and an empty JSON object is sent as the body.
                val body = "{}".toRequestBody("application/json".toMediaType())
                val request =
                    Request.Builder()
                        .url(url)
                        .post(body)
                        .addHeader("Authorization", "Bearer ${state.accessToken}")
                        .build()
                val response = httpClient.newCall(request).execute()
                val responseBody = response.body?.string() ?: throw Exception("空响应")
                if (!response.isSuccessful) {
                    val msg = ApiErrorParser.parse(responseBody).message
                    return@withContext Result.failure(Exception(msg ?: "领取失败 (${response.code})"))
                }
                val result = gson.fromJson(responseBody, ClaimInviteRewardResponseDto::class.java)
                // Same as binding: the reward message is returned whether or not the status
                // refresh succeeds.
                refreshStatus()
                Result.success(result.message)
            } catch (e: Exception) {
                AppLogger.logError(AppLogger.TAG, "领取邀请奖励失败", e)
                Result.failure(e)
            }
        }
    }
}
