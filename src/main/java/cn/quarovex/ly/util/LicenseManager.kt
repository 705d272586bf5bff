/*
 * Keeps the signed-in user's license status, per-feature daily quotas and announcements as
 * observable state, loads them from the server's license endpoints, and decides whether a feature
 * may be used. Most network calls capture AuthManager's session epoch first. After each response
 * they re-check that epoch while holding the AuthManager monitor, so a result that arrives after
 * an account switch becomes a thrown IllegalStateException instead of state. refreshStatus feeds
 * applyStatus, which replaces licenseState and stores it in prefs when prefs is set. canUse reads
 * that state, may call refreshStatus, and sets denyMessage when it refuses. markUse updates the
 * local count first and then reports in the background.
 */
package cn.quarovex.ly.util

import android.content.SharedPreferences
import android.util.Log
import cn.quarovex.ly.util.AuthManager.BASE_URL
import cn.quarovex.ly.util.AuthManager.authState
import cn.quarovex.ly.util.AuthManager.snapshotSession as getSessionSnapshot
import cn.quarovex.ly.util.AuthManager.sessionEpoch
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object LicenseManager {

    private const val TAG_SVC = "LicenseManager"

    /** 持久化缓存所用的 SharedPreferences，由外部注入 */
    var prefs: SharedPreferences? = null
    /**
     * One Gson instance serves request bodies, response parsing and the JSON written to
     * SharedPreferences, so the cached LicenseState uses the same field naming as the live one.
     */
    internal val gson = Gson()
    /**
     * Key under which persistLicenseState stores the whole LicenseState as one JSON string;
     * clearCache removes it together with the announcements key.
     */
    private const val PREF_LICENSE_STATE = "license_state_json"
    /**
     * Key for the JSON list written by persistAnnouncements after every successful
     * fetchAnnouncements.
     */
    private const val PREF_ANNOUNCEMENTS = "announcements_json"

    /**
     * Shared by getRemainingMessage and canUse, so the hint a user sees and the refusal text for
     * the logged-out case stay identical.
     */
    private const val USAGE_TEXT_MEMBERSHIP_REQUIRED = "请先登录"

    // ── 响应 DTO ──────────────────────────────────────────────────

    data class ActivateResultDto(
        val success: Boolean,
        val license_type: String?,
        val license_plan_label: String?,
        val expires_at: String?,
        val message: String
    )

    /**
     * Parsed by claimInviteReward, which returns only message to the caller; the count and point
     * fields are not read in this object.
     */
    data class ClaimInviteRewardResponseDto(
        val success: Boolean,
        val claimed_invite_count: Int = 0,
        val claimed_days: Int = 0,
        val claimed_points: Int = 0,
        val earned_points: Int = 0,
        val currency_name: String = "积分",
        val message: String
    )

    /**
     * Parsed by bindParentInviteCode; only message reaches the caller, and the bound code reaches
     * state through the refreshStatus that follows.
     */
    data class BindParentInviteCodeResponseDto(
        val success: Boolean,
        val parent_invite_code: String,
        val parent_bound_at: String,
        val message: String
    )

    /**
     * Parsed by setInviteCode; only message is returned, and the new code is picked up by the
     * following refreshStatus.
     */
    data class SetInviteCodeResponseDto(
        val success: Boolean,
        val invite_code: String,
        val message: String
    )

    /**
     * Body of GET /api/v1/license/status. applyStatus gives each nullable field a fallback, for
     * example 0 for the invite change counters and an empty list for each record list. features is
     * turned into a map keyed by feature_key.
     */
    data class StatusResponseDto(
        val is_licensed: Boolean,
        val user_account: String?,
        val user_nickname: String?,
        val user_avatar_url: String?,
        val invite_code: String?,
        val invite_code_change_count: Int?,
        val invite_code_max_changes: Int?,
        val can_change_invite_code: Boolean?,
        val parent_invite_code: String?,
        val parent_bound_at: String?,
        val license_type: String?,
        val license_plan_label: String? = null,
        val current_level: String?,
        val granted_at: String?,
        val expires_at: String?,
        val invite_records: List<InviteRecord>?,
        val invite_reward_summary: InviteRewardSummary?,
        val renewal_records: List<RenewalRecord>?,
        val activation_usage_records: List<ActivationUsageRecord>?,
        val membership_plans: List<MembershipPlan>?,
        val features: List<FeatureQuota>
    )

    // ── 状态流 ────────────────────────────────────────────────────

    internal val licenseState = MutableStateFlow(LicenseState())
    /**
     * Read-only view for collectors. Inside this object, applyStatus, recordUsage and clearCache
     * are the only writers, and each replaces the whole LicenseState value rather than mutating
     * it.
     */
    val licenseStateFlow: StateFlow<LicenseState> = licenseState.asStateFlow()

    /**
     * Every request in this object goes through this client, with AppContextHolder.interceptor
     * added before AuthInterceptor. Each request still sets its own Authorization header from the
     * session it captured.
     */
    internal val httpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(AppContextHolder.interceptor)
        .addInterceptor(AuthInterceptor)
        .build()

    // ── canUse 拒绝原因 ────────────────────────────────────────────

    private val denyMessage = MutableStateFlow<String?>(null)
    /**
     * Holds the reason for the most recent refusal from canUse. Only refusal paths assign it, and
     * no path here sets it back to null.
     */
    val denyMessageFlow: StateFlow<String?> = denyMessage.asStateFlow()

    // ── announcements ─────────────────────────────────────────────

    internal val announcements = MutableStateFlow<List<AnnouncementDto>>(emptyList())
    /**
     * Replaced as a whole list by fetchAnnouncements and emptied by clearCache.
     */
    val announcementsFlow: StateFlow<List<AnnouncementDto>> = announcements.asStateFlow()

    /** 后台任务作用域（IO 线程，子任务失败互不影响） */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 获取指定功能的剩余额度提示文本（用于 UI 显示） */
    fun getRemainingMessage(featureKey: String): String {
        // Works only from cached state with no network call; an empty string means there is no
        // hint to show, either because use is allowed or because the limit is unlimited.
        val state = licenseState.value
        val authState = AuthManager.authState.value
        // Login is checked before the license, so a licensed state left over after logout still
        // produces the login prompt.
        if (!authState.isLoggedIn) {
            return USAGE_TEXT_MEMBERSHIP_REQUIRED
        }
        if (state.isLicensed) {
            return ""
        }
        // A missing key usually means status has not been loaded yet: features is empty until the
        // first successful applyStatus.
        val feature = state.features[featureKey] ?: run {
            Log.w(TAG_SVC, "[getRemainingMessage] feature '$featureKey' not found, featuresLoaded=${state.features.size}")
            return "功能配置未加载，请检查网络后重试"
        }
        when {
            // The branches are checked in order. A disabled feature wins over any limit, -1 means
            // unlimited, and 0 means license-only. Otherwise remaining decides: with
            // daily_free_limit 5 and today_used 5, remaining is 0, so the text shows (5/5).
            !feature.enabled -> return "该功能暂时关闭"
            feature.daily_free_limit == -1 -> return ""  // 无限次
            feature.daily_free_limit == 0 -> return "该功能需要授权才能使用"
            feature.remaining <= 0 -> return "今日免费次数已用完（${feature.today_used}/${feature.daily_free_limit}），请授权解锁"
            else -> return ""
        }
    }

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
    suspend fun refreshStatus(): Result<Unit> =
        withContext(Dispatchers.IO) {
            // 切号 guard：捕获入口 epoch 与会话状态
            val refreshSnap = cn.quarovex.ly.util.AuthManager.snapshotSession()
            // snapshotSession gives a pair of (epoch, auth state). The epoch is what every later
            // check compares against.
            val refreshEpoch = refreshSnap.first
            val refreshSession = refreshSnap.second
            // A logged-out caller gets success with state untouched, so refreshStatusWithRetry
            // does not retry and canUse's refresh does not count as a failure.
            if (!refreshSession.isLoggedIn) return@withContext Result.success(Unit)

            // accessToken 为空时视为会话尚未就绪
            val refreshToken = refreshSession.accessToken
            // Returned as a failure rather than success, so refreshStatusWithRetry waits and tries
            // again while the session finishes starting.
            if (refreshToken == null) {
                Log.w("LicenseManager", "[refreshStatus] skip: accessToken is null (transient?)")
                return@withContext Result.failure(Exception("accessToken 未就绪"))
            }

            try {
                // Uses AuthManager.baseUrl, read at call time.
                val url = "${cn.quarovex.ly.util.AuthManager.baseUrl}/api/v1/license/status"

                val request = Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Authorization", "Bearer $refreshToken")
                    .build()

                // Blocking OkHttp call; the surrounding withContext keeps it on the IO dispatcher.
                val response = httpClient.newCall(request).execute()
                // The body is read before the status code is examined, because the 401, error and
                // success branches all need it. A null body throws into the catch below.
                val responseBody = response.body?.string() ?: throw Exception("空响应")
                // If the account changed while the request was in flight, check throws
                // IllegalStateException. The catch turns it into a failure and nothing is written
                // for the old account.
                synchronized(cn.quarovex.ly.util.AuthManager) {
                    check(refreshEpoch == cn.quarovex.ly.util.AuthManager.sessionEpoch) { "登录账号已变化，请重新操作" }
                }

                when {
                    // 401 is handled before isSuccessful. It is never a success code, so the order
                    // only matters for readability of the branches.
                    response.code == 401 -> {
                        Log.w("LicenseManager", "[refreshStatus] 401, attempting token refresh...")
                        // When isSessionCurrent reports that this epoch is no longer usable, the
                        // method fails without a retry.
                        val refreshed = cn.quarovex.ly.util.AuthManager.isSessionCurrent(refreshEpoch)
                        if (!refreshed) return@withContext Result.failure(Exception("登录已过期"))
                        // The retry token is read under the same monitor, right after confirming
                        // the epoch, so it belongs to the session this refresh started with.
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
                        // Only one retry is made; a second 401 is handled by the !isSuccessful
                        // branch below as an ordinary error.
                        val retryResponse = httpClient.newCall(retryRequest).execute()
                        val retryBody = retryResponse.body?.string() ?: throw Exception("空响应")
                        synchronized(cn.quarovex.ly.util.AuthManager) {
                            check(refreshEpoch == cn.quarovex.ly.util.AuthManager.sessionEpoch) { "登录账号已变化，请重新操作" }
                        }
                        // The failure text prefers the server's detail field; without it the text
                        // carries the HTTP code, for example (500).
                        if (!retryResponse.isSuccessful) {
                            val parsed =
                                synchronized(cn.quarovex.ly.util.AuthManager) {
                                    check(refreshEpoch == cn.quarovex.ly.util.AuthManager.sessionEpoch) { "登录账号已变化，请重新操作" }
                                    cn.quarovex.ly.util.ApiErrorParser.parse(retryBody)
                                }
                            return@withContext Result.failure(Exception(parsed.detail ?: "刷新授权状态失败 (${retryResponse.code})"))
                        }
                        // Same parsing and write as the direct-success branch, but applied to the
                        // retry body.
                        val dto = gson.fromJson(retryBody, StatusResponseDto::class.java)
                        // associateBy keeps the last entry when two features share a feature_key.
                        val featuresMap = dto.features.associateBy { it.feature_key }
                        // 写入前校验 epoch，避免切号后把旧账号的数据写入状态
                        synchronized(cn.quarovex.ly.util.AuthManager) {
                            // The epoch check and applyStatus run inside one synchronized block on
                            // AuthManager, so nothing else holding that monitor can run between
                            // the check and the write.
                            check(refreshEpoch == cn.quarovex.ly.util.AuthManager.sessionEpoch) { "登录账号已变化，请重新操作" }
                            applyStatus(dto, featuresMap)
                        }
                        Result.success(Unit)
                    }
                    // Normal path: a 2xx on the first attempt.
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
                        // Any non-401 error parses the body for detail under the epoch check, then
                        // returns a failure carrying either that detail or the status code.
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
                // Catches network errors, JSON parse errors and the IllegalStateException thrown
                // by the epoch checks alike, logging each one twice and returning it as a failure.
                Log.e("LicenseManager", "[refreshStatus] EXCEPTION: ${e.javaClass.simpleName}: ${e.message}", e)
                AppLogger.error(AppLogger.LICENSE, "刷新授权状态失败", e)
                Result.failure(e)
            }
        }

    /** 将接口返回的授权状态写入 state 并持久化 */
    private fun applyStatus(
        dto: StatusResponseDto,
        featuresMap: Map<String, FeatureQuota>,
    ) {
        // Builds a fresh LicenseState instead of copying the old one, so any field the server
        // omits falls back to its default. The plan label is derived from granted_at and
        // expires_at when absent, and lastRefreshed uses the device clock.
        licenseState.value =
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
                lastRefreshed = System.currentTimeMillis(),
            )
        // Persisting right after each state replacement keeps the stored JSON equal to what
        // collectors just received. commit blocks the calling thread, which is IO when called from
        // refreshStatus.
        persistLicenseState()
    }

    /**
     * 带重试的刷新逻辑
     */
    suspend fun refreshStatusWithRetry(maxAttempts: Int): Result<Any?> {
        // With maxAttempts 3, the waits are 300 ms after the first failure and 600 ms after the
        // second, with no wait after the last. With maxAttempts 0 or less, repeat does nothing and
        // the generic failure is returned.
        var lastError: Throwable? = null
        repeat(maxAttempts) { attempt ->
            val result = refreshStatus()
            // On success the Result<Unit> from refreshStatus is returned as is, typed as
            // Result<Any?>.
            if (!result.isFailure) return result
            lastError = result.exceptionOrNull()
            Log.w(TAG_SVC, "[refreshStatusWithRetry] attempt ${attempt + 1}/$maxAttempts failed: ${lastError?.message}")
            if (attempt < maxAttempts - 1) delay(300L * (attempt + 1))
        }
        // The last attempt's exception is the one reported; earlier ones only reach the log.
        return Result.failure(lastError ?: Exception("刷新授权状态失败"))
    }

    /**
     * 校验功能使用权限，自动刷新过期数据
     * 1. 检查登录态和授权过期
     * 2. 检查功能是否存在
     * 3. 从服务端拉取最新 features，检查剩余额度
     */
    suspend fun canUse(featureKey: String): Boolean {
        // Captured before any refresh; state is re-read from licenseState after each refreshStatus
        // call.
        val localState = licenseState.value
        val authState = AuthManager.authState.value

        // 0. 当前必须已登录
        if (!authState.isLoggedIn) {
            // Refusing here skips every other check, including a cached license.
            Log.w(TAG_SVC, "[canUse] DENIED: not logged in")
            denyMessage.value = USAGE_TEXT_MEMBERSHIP_REQUIRED
            return false
        }

        // 1. 检查授权是否过期
        var attemptedRefresh = false
        var state = localState
        // An expiresAt that DateUtils cannot parse becomes 0, which is not after now, so it is
        // treated as expired and triggers a refresh. A null or blank expiresAt skips this check,
        // so the license is trusted as cached.
        if (state.isLicensed && !state.expiresAt.isNullOrBlank() &&
            (DateUtils.parseInstant(state.expiresAt)?.toEpochMilli() ?: 0L) <= System.currentTimeMillis()
        ) {
            // Remembered so that step 7 does not refresh a second time in the same call.
            attemptedRefresh = true
            val refreshResult = refreshStatus()
            // A failed refresh refuses use even though the cached state said licensed, since the
            // license looked expired.
            if (refreshResult.isFailure) {
                denyMessage.value = "授权状态刷新失败，请检查网络后重试"
                return false
            }
            // The refresh may have turned the user unlicensed, so the decisions below use the new
            // state.
            state = licenseState.value
        }
        // 已授权，直接放行
        if (state.isLicensed) return true

        // 2. 检查功能是否存在
        val feature = state.features[featureKey] ?: run {
            // A missing feature is refused without trying a refresh; refreshing only happens for
            // the expiry case and for an exhausted quota.
            Log.w(TAG_SVC, "[canUse] DENIED: feature '$featureKey' not found in features map. Available keys: ${state.features.keys}")
            denyMessage.value = "功能配置未加载，请检查网络后重试"
            return false
        }

        // 3. 免费功能关闭则拒绝
        if (!feature.enabled) {
            Log.w(TAG_SVC, "[canUse] DENIED: feature '$featureKey' is disabled")
            denyMessage.value = "该功能暂时关闭"
            return false
        }

        // 4. 无限次
        if (feature.daily_free_limit == -1) return true

        // 5. 不可免费使用
        if (feature.daily_free_limit == 0) {
            // A free limit of 0 means the feature is only available with a license, and this user
            // is not licensed at this point.
            Log.w(TAG_SVC, "[canUse] DENIED: feature requires license (limit=0)")
            denyMessage.value = "该功能需要授权才能使用"
            return false
        }

        // 6. 检查本地缓存的剩余额度
        val cachedRemaining = feature.remaining
        // -1 is also what recordUsage writes into remaining for licensed users and unlimited
        // features.
        if (cachedRemaining == -1) return true   // 无限次额度
        if (cachedRemaining > 0) return true     // 还有剩余额度

        // 7. 额度已 0，尝试刷新数据
        var refreshOk = attemptedRefresh
        // refreshOk starts true only if step 1 refreshed, and step 1 returns early on failure, so
        // a true value means that refresh succeeded.
        if (!attemptedRefresh) {
            val retryResult = refreshStatus()
            if (!retryResult.isFailure) refreshOk = true
        }
        // Read again even when the refresh failed; in that case refreshOk stays false and the
        // stale feature cannot grant use below.
        state = licenseState.value
        // The refresh may have shown that the user is now licensed.
        if (state.isLicensed) return true
        val refreshedFeature = state.features[featureKey]
        // After a successful refresh, use is granted when the server shows quota left or an
        // unlimited limit.
        if (refreshOk && refreshedFeature != null) {
            if (refreshedFeature.remaining > 0 || refreshedFeature.remaining == -1 || refreshedFeature.daily_free_limit == -1) return true
        }

        // 8. 刷新后仍无额度，拒绝
        val finalFeature = refreshedFeature ?: feature
        val usedCount = finalFeature.today_used
        val totalLimit = finalFeature.daily_free_limit
        Log.w(TAG_SVC, "[canUse] DENIED after refresh: daily limit reached (used=$usedCount/$totalLimit)")
        denyMessage.value = "${finalFeature.feature_name}今日免费次数已用完（${usedCount}/${totalLimit}），请授权解锁无限使用"
        return false
    }

    /**
     * 本地使用后立即标记，同时异步上报
     */
    fun markUse(featureKey: String) {
        // The local count is updated first, so a canUse call right after this sees the reduced
        // remaining before the server answers.
        recordUsage(featureKey)
        // Fire-and-forget on scope. A failure is only logged, and the server's UseFeatureResult is
        // not written back into licenseState.
        scope.launch {
            reportUse(featureKey).onFailure {
                AppLogger.error(AppLogger.LICENSE, "功能使用上报失败: $featureKey", it)
            }
        }
    }

    /**
     * 本地先记录一次使用
     */
    fun recordUsage(featureKey: String) {
        // Unknown keys are ignored, so nothing is counted for a feature the cached state does not
        // list.
        val current = licenseState.value
        val feature = current.features[featureKey] ?: return
        val newUsed = feature.today_used + 1
        // Replaces one map entry. With limit 5 and today_used 2, newUsed is 3 and remaining is 2;
        // at today_used 5, newUsed is 6 and remaining is max(0, -1) = 0. Licensed users and limit
        // -1 always get -1.
        val updatedFeatures = current.features + (featureKey to feature.copy(
            today_used = newUsed,
            remaining = if (current.isLicensed || feature.daily_free_limit == -1)
                -1
            else
                maxOf(0, feature.daily_free_limit - newUsed)
        ))
        // copy keeps every other field, lastRefreshed included, so a local count does not look
        // like a server refresh.
        licenseState.value = current.copy(features = updatedFeatures)
        persistLicenseState()
    }

    /**
     * Does not switch dispatcher itself; markUse runs it on scope, which uses Dispatchers.IO.
     * Other callers must run it off the main thread, because execute blocks.
     */
    suspend fun reportUse(featureKey: String): Result<UseFeatureResult> {
        // The token sent first comes from this snapshot, and the epoch is checked after every
        // response.
        val (epoch, snapshot) = AuthManager.snapshotSession()
        if (!snapshot.isLoggedIn || snapshot.accessToken == null) return Result.failure(Exception("未登录"))
        return try {
            val url = "${AuthManager.baseUrl}/api/v1/license/use/$featureKey"
            val response = LicenseManager.httpClient.newCall(buildRequest(url, snapshot.accessToken)).execute()
            val body = response.body?.string() ?: throw Exception("空响应")
            // Throws through checkEpoch if the account changed in flight; the catch below returns
            // that as a failure.
            synchronized(AuthManager) { checkEpoch(epoch) }
            if (response.code == 401) {
                Log.w("LicenseManager", "[reportUse] 401, attempting token refresh...")
                // Without a current session there is no retry and the call fails as expired.
                if (!AuthManager.isSessionCurrent(epoch)) return Result.failure(Exception("登录已过期"))
                val fresh = synchronized(AuthManager) { checkEpoch(epoch); AuthManager.authState.value }
                // The retry uses the token read under the monitor after a fresh epoch check, and
                // at most one retry is made.
                val retryResponse = LicenseManager.httpClient.newCall(buildRequest(url, fresh.accessToken)).execute()
                val retryBody = retryResponse.body?.string() ?: throw Exception("空响应")
                synchronized(AuthManager) { checkEpoch(epoch) }
                if (!retryResponse.isSuccessful) {
                    val detail = synchronized(AuthManager) { checkEpoch(epoch); parseApiError(retryBody) }.detail
                    return Result.failure(Exception(detail ?: "使用受限 (${retryResponse.code})"))
                }
                // A successful retry returns the parsed body; a further 401 was already handled as
                // an error by the check above.
                return Result.success(LicenseManager.gson.fromJson(retryBody, UseFeatureResult::class.java))
            }
            // Non-401 errors prefer the parsed detail field and fall back to the status code.
            if (!response.isSuccessful) {
                val detail = synchronized(AuthManager) { checkEpoch(epoch); parseApiError(body) }.detail
                Log.w("LicenseManager", "[reportUse] FAILED: ${response.code} detail=$detail")
                return Result.failure(Exception(detail ?: "使用受限 (${response.code})"))
            }
            val result = LicenseManager.gson.fromJson(body, UseFeatureResult::class.java)

            return Result.success(result)
        } catch (e: Exception) {
            Log.e("LicenseManager", "[reportUse] EXCEPTION: ${e.javaClass.simpleName}: ${e.message}", e)
            AppLogger.error(AppLogger.LICENSE, "上报功能使用失败: $featureKey", e)
            return Result.failure(e)
        }
    }

    // Fails when the signed-in account changed while the request was in flight.
    private fun checkEpoch(epoch: Long) {
        // Every caller shown here calls this while holding the AuthManager monitor. The exception
        // is caught by the caller's try and returned as a failure.
        if (epoch != AuthManager.sessionEpoch) throw IllegalStateException("登录账号已变化，请重新操作")
    }

    /**
     * Used by reportUse for both the first call and the retry: a POST with an empty body labelled
     * application/json and a bearer token.
     */
    private fun buildRequest(url: String, token: String?) = Request.Builder()
        .url(url)
        .post("".toRequestBody("application/json".toMediaType()))
        .addHeader("Authorization", "Bearer $token")
        .build()

    // ── 激活 ──────────────────────────────────────────────────────

    suspend fun activate(code: String): Result<ActivateResultDto> {
        // Runs on IO because the call below blocks. The whole activation, including the follow-up
        // refresh, completes before the result is returned.
        return withContext(Dispatchers.IO) {
            // getSessionSnapshot is snapshotSession under an import alias; first is the epoch and
            // second is the auth state.
            val snapshot = getSessionSnapshot()
            val state = snapshot.second
            if (!state.isLoggedIn || state.accessToken == null) return@withContext Result.failure(Exception("未登录"))

            try {
                val url = "$BASE_URL/api/v1/license/activate"
                // Gson serializes the map, so the code is JSON-escaped inside {"code": ...}.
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
                // Stops if the account changed while activation was in flight; the catch below
                // returns the error as a failure.
                synchronized(AuthManager) {
                    if (snapshot.first != sessionEpoch) error("登录账号已变化，请重新操作")
                }

                // On 401, activation is retried once with the current token if isSessionCurrent
                // accepts the captured epoch.
                if (response.code == 401) {
                    android.util.Log.w("LicenseManager", "[activate] 401, attempting token refresh...")
                    if (!AuthManager.isSessionCurrent(snapshot.first)) return@withContext Result.failure(Exception("登录已过期"))
                    val currentState =
                        synchronized(AuthManager) {
                            if (snapshot.first != sessionEpoch) error("登录账号已变化，请重新操作")
                            authState.value
                        }
                    // The retry sends a new RequestBody built from the same json string.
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
                    if (!refreshResponse.isSuccessful) {
                        val errResp =
                            synchronized(AuthManager) {
                                if (snapshot.first != sessionEpoch) error("登录账号已变化，请重新操作")
                                ApiErrorParser.parse(refreshBody)
                            }
                        // Error text here comes from the parsed message field, falling back to the
                        // HTTP code.
                        return@withContext Result.failure(Exception(errResp.message ?: "激活失败 (${refreshResponse.code})"))
                    }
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

                // Success on the first attempt; the status refresh below can add up to two waits,
                // 300 ms and 600 ms, before returning.
                val result = gson.fromJson(responseBody, ActivateResultDto::class.java)

                // 激活成功后刷新授权状态并重试，失败只记录日志
                val refreshStatusRes = refreshStatusWithRetry(3)
                // A failed refresh is only logged; the activation result is still returned as
                // success.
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

    /**
     * Reads authState directly, with no epoch snapshot, so the response is not checked against an
     * account switch.
     */
    suspend fun bindParentInviteCode(parentInviteCode: String): Result<String?> {
        return withContext(Dispatchers.IO) {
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
                // Error text comes from the parsed message field, or falls back to the HTTP code.
                if (!response.isSuccessful) {
                    val msg = ApiErrorParser.parse(responseBody).message
                    return@withContext Result.failure(Exception(msg ?: "绑定失败 (${response.code})"))
                }
                val result = gson.fromJson(responseBody, BindParentInviteCodeResponseDto::class.java)
                // Pulls the newly bound parent code into licenseState; the refresh's own result is
                // ignored.
                refreshStatus()
                Result.success(result.message)
            } catch (e: Exception) {
                AppLogger.logError(AppLogger.TAG, "绑定上级邀请码失败", e)
                Result.failure(e)
            }
        }
    }

    /**
     * Posts an empty JSON object; the server decides what can be claimed.
     */
    suspend fun claimInviteReward(): Result<String?> {
        return withContext(Dispatchers.IO) {
            val state = authState.value
            if (!state.isLoggedIn || state.accessToken == null) return@withContext Result.failure(Exception("未登录"))
            try {
                val url = "$BASE_URL/api/v1/license/claim-invite-reward"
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
                // Reloads status so the reward summary and records in licenseState reflect the
                // claim; its result is ignored.
                refreshStatus()
                Result.success(result.message)
            } catch (e: Exception) {
                AppLogger.logError(AppLogger.TAG, "领取邀请奖励失败", e)
                Result.failure(e)
            }
        }
    }

    /**
     * Does not switch dispatcher, so the blocking execute runs on whatever dispatcher the caller
     * uses. No epoch is captured.
     */
    suspend fun setInviteCode(inviteCode: String): Result<String?> {
        val state = AuthManager.authState.value
        if (!state.isLoggedIn || state.accessToken == null) return Result.failure(Exception("未登录"))
        return try {
            val url = "${AuthManager.baseUrl}/api/v1/license/invite-code"
            val body = LicenseManager.gson.toJson(mapOf("invite_code" to inviteCode))
                .toRequestBody("application/json".toMediaType())
            val request = Request.Builder().url(url).put(body).addHeader("Authorization", "Bearer ${state.accessToken}").build()
            val response = LicenseManager.httpClient.newCall(request).execute()
            val responseBody = response.body?.string() ?: throw Exception("空响应")
            if (!response.isSuccessful) {
                // Error text here comes from detail, unlike the message field used by the other
                // invite calls.
                val detail = parseApiError(responseBody).detail
                return Result.failure(Exception(detail ?: "设置邀请码失败 (${response.code})"))
            }
            val resp = LicenseManager.gson.fromJson(responseBody, LicenseManager.SetInviteCodeResponseDto::class.java)

            // Reloads status so inviteCode and the change counters in licenseState match the
            // server; its result is ignored.
            LicenseManager.refreshStatus()
            return Result.success(resp.message)
        } catch (e: Exception) {
            AppLogger.error(AppLogger.LICENSE, "设置邀请码失败", e)
            return Result.failure(e)
        }
    }

    /**
     * Returns the usage DTO to the caller without writing it into licenseState.
     */
    suspend fun fetchDailyUsage(): Result<DailyUsageDto> = withContext(Dispatchers.IO) {
        val (epoch, authState) = AuthManager.snapshotSession()
        if (!authState.isLoggedIn || authState.accessToken == null) {
            return@withContext Result.failure(Exception("未登录"))
        }
        try {
            val url = "${AuthManager.baseUrl}/api/v1/license/daily-usage"
            val request = Request.Builder().url(url).get()
                .addHeader("Authorization", "Bearer ${authState.accessToken}")
                .build()
            val response = httpClient.newCall(request).execute()
            val body = response.body?.string() ?: throw Exception("空响应")

            // 请求期间账号切换过则放弃结果
            synchronized(AuthManager) {
                // Discards the response if the account changed while it was in flight.
                if (epoch != AuthManager.sessionEpoch) throw IllegalStateException("登录账号已变化，请重新操作")
            }
            // Logs at most the first 300 characters of the body.
            Log.d("LicenseManager", "[fetchDailyUsage] code=${response.code}, body=${body.take(300)}")
            if (response.code == 401) {
                Log.w("LicenseManager", "[fetchDailyUsage] 401, attempting token refresh...")
                // Retries once, and only when isSessionCurrent accepts the captured epoch.
                if (!AuthManager.isSessionCurrent(epoch)) return@withContext Result.failure(Exception("登录已过期"))
                val freshState = synchronized(AuthManager) {
                    if (epoch != AuthManager.sessionEpoch) throw IllegalStateException("登录账号已变化，请重新操作")
                    AuthManager.authState.value
                }
                val retryRequest = Request.Builder().url(url).get()
                    .addHeader("Authorization", "Bearer ${freshState.accessToken}")
                    .build()
                val retryResponse = httpClient.newCall(retryRequest).execute()
                val retryBody = retryResponse.body?.string() ?: throw Exception("空响应")
                synchronized(AuthManager) {
                    if (epoch != AuthManager.sessionEpoch) throw IllegalStateException("登录账号已变化，请重新操作")
                }
                if (!retryResponse.isSuccessful) {
                    val resp = synchronized(AuthManager) {
                        if (epoch != AuthManager.sessionEpoch) throw IllegalStateException("登录账号已变化，请重新操作")
                        parseApiError(retryBody)
                    }
                    return@withContext Result.failure(Exception(resp.message ?: "获取每日免费次数失败 (${retryResponse.code})"))
                }
                // Parsed from the retry body after a 401 that was followed by a successful retry.
                val usage = gson.fromJson(retryBody, DailyUsageDto::class.java)
                return@withContext Result.success(usage)
            }
            if (!response.isSuccessful) {
                val resp = synchronized(AuthManager) {
                    if (epoch != AuthManager.sessionEpoch) throw IllegalStateException("登录账号已变化，请重新操作")
                    parseApiError(body)
                }
                return@withContext Result.failure(Exception(resp.message ?: "获取每日免费次数失败 (${response.code})"))
            }
            // Normal path: the first response was a 2xx.
            val usage = gson.fromJson(body, DailyUsageDto::class.java)
            android.util.Log.d("LicenseManager", "[fetchDailyUsage] isLicensed=${usage.is_licensed}, features=${usage.features.size}")
            Result.success(usage)
        } catch (e: Exception) {
            Log.e("LicenseManager", "[fetchDailyUsage] EXCEPTION: ${e.javaClass.simpleName}: ${e.message}", e)
            AppErrorLogger.log(AppErrorLogger.tag, "获取每日使用次数失败", e)
            Result.failure(e)
        }
    }

    /**
     * Logged out returns success and leaves the current announcements list as it is; only
     * clearCache empties it.
     */
    suspend fun fetchAnnouncements(): Result<Unit> = withContext(Dispatchers.IO) {
        val (epoch, authState) = AuthManager.snapshotSession()
        if (!authState.isLoggedIn || authState.accessToken == null) {
            return@withContext Result.success(Unit)
        }
        try {
            val url = "${AuthManager.baseUrl}/api/v1/license/announcements"
            val request = Request.Builder().url(url).get()
                .addHeader("Authorization", "Bearer ${authState.accessToken}")
                .build()
            val response = httpClient.newCall(request).execute()
            val body = response.body?.string() ?: throw Exception("空响应")

            // 请求期间账号切换过则放弃结果
            synchronized(AuthManager) {
                if (epoch != AuthManager.sessionEpoch) throw IllegalStateException("登录账号已变化，请重新操作")
            }
            // Logs at most the first 500 characters of the body.
            Log.d("LicenseManager", "[fetchAnnouncements] code=${response.code}, body=${body.take(500)}")
            if (response.code == 401) {
                Log.w("LicenseManager", "[fetchAnnouncements] 401, attempting token refresh...")
                // Retries once, and only when isSessionCurrent accepts the captured epoch.
                if (!AuthManager.isSessionCurrent(epoch)) return@withContext Result.failure(Exception("登录已过期"))
                val freshState = synchronized(AuthManager) {
                    if (epoch != AuthManager.sessionEpoch) throw IllegalStateException("登录账号已变化，请重新操作")
                    AuthManager.authState.value
                }
                val retryRequest = Request.Builder().url(url).get()
                    .addHeader("Authorization", "Bearer ${freshState.accessToken}")
                    .build()
                val retryResponse = httpClient.newCall(retryRequest).execute()
                val retryBody = retryResponse.body?.string() ?: throw Exception("空响应")
                synchronized(AuthManager) {
                    if (epoch != AuthManager.sessionEpoch) throw IllegalStateException("登录账号已变化，请重新操作")
                }
                if (!retryResponse.isSuccessful) {
                    val resp = synchronized(AuthManager) {
                        if (epoch != AuthManager.sessionEpoch) throw IllegalStateException("登录账号已变化，请重新操作")
                        parseApiError(retryBody)
                    }
                    return@withContext Result.failure(Exception(resp.message ?: "获取公告失败 (${retryResponse.code})"))
                }
                // A TypeToken is needed because a plain class literal cannot carry the List
                // element type through erasure.
                val list = gson.fromJson<List<AnnouncementDto>>(retryBody, object : com.google.gson.reflect.TypeToken<List<AnnouncementDto>>(){}.type)
                // The epoch check, the in-memory update and the stored copy all happen under one
                // AuthManager lock.
                synchronized(AuthManager) {
                    if (epoch != AuthManager.sessionEpoch) throw IllegalStateException("登录账号已变化，请重新操作")
                    announcements.value = list
                    persistAnnouncements()
                }
                return@withContext Result.success(Unit)
            }
            // Errors use the parsed message field, falling back to the HTTP code.
            if (!response.isSuccessful) {
                val resp = synchronized(AuthManager) {
                    if (epoch != AuthManager.sessionEpoch) throw IllegalStateException("登录账号已变化，请重新操作")
                    parseApiError(body)
                }
                return@withContext Result.failure(Exception(resp.message ?: "获取公告失败 (${response.code})"))
            }
            // Same parse as the retry branch, applied to the first response body.
            val list = gson.fromJson<List<AnnouncementDto>>(body, object : com.google.gson.reflect.TypeToken<List<AnnouncementDto>>(){}.type)
            // Same guarded write as the retry branch: check the epoch, then update memory and
            // storage.
            synchronized(AuthManager) {
                if (epoch != AuthManager.sessionEpoch) throw IllegalStateException("登录账号已变化，请重新操作")
                announcements.value = list
                persistAnnouncements()
            }
            android.util.Log.d("LicenseManager", "[fetchAnnouncements] count=${list.size}")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e("LicenseManager", "[fetchAnnouncements] EXCEPTION: ${e.message}", e)
            AppErrorLogger.log(AppErrorLogger.tag, "获取公告失败", e)
            Result.failure(e)
        }
    }

    /**
     * Returns the leaderboard without storing it; no epoch is captured and there is no 401 retry.
     */
    suspend fun fetchInviteLeaderboard(board: String): Result<InviteLeaderboard> = withContext(Dispatchers.IO) {
        val authState = AuthManager.authState.value
        if (!authState.isLoggedIn || authState.accessToken == null) return@withContext Result.failure(Exception("未登录"))
        try {
            // board is inserted into the query string as given, and the page size is fixed at 50.
            val url = "${AuthManager.baseUrl}/api/v1/invite/leaderboard?board=${board}&limit=50"
            val request = Request.Builder().url(url).get()
                .addHeader("Authorization", "Bearer ${authState.accessToken}")
                .build()
            val response = httpClient.newCall(request).execute()
            val body = response.body?.string() ?: throw Exception("空响应")
            if (!response.isSuccessful) {
                val resp = parseApiError(body)
                return@withContext Result.failure(Exception(resp.message ?: "排行榜加载失败 (${response.code})"))
            }
            // Parsed only after a 2xx; other codes return the parsed message or the HTTP code.
            val leaderboard = gson.fromJson(body, InviteLeaderboard::class.java)
            Result.success(leaderboard)
        } catch (e: Exception) {
            AppErrorLogger.log(AppErrorLogger.tag, "邀请排行榜加载失败", e)
            Result.failure(e)
        }
    }

    // ── 持久化 ────────────────────────────────────────────────────

    private fun persistLicenseState() {
        // Stores nothing while prefs is null. commit writes synchronously and returns false on
        // failure, which is only logged and leaves memory unchanged.
        prefs?.let {
            val success = it.edit().putString(PREF_LICENSE_STATE, gson.toJson(licenseState.value)).commit()
            if (!success) {
                Log.w(TAG_SVC, "[persistLicenseState] failed to synchronously persist cache")
            }
        }
    }

    private fun persistAnnouncements() {
        // Same rules as persistLicenseState: nothing is stored while prefs is null, and a failed
        // commit is only logged.
        prefs?.let {
            val success = it.edit().putString(PREF_ANNOUNCEMENTS, gson.toJson(announcements.value)).commit()
            if (!success) {
                Log.w(TAG_SVC, "[persistAnnouncements] failed to synchronously persist cache")
            }
        }
    }

    /** 强制清除缓存 */
    fun clearCache() {
        // The in-memory state is reset first, so collectors see the defaults even if removing the
        // stored keys fails. denyMessage is left as it is.
        licenseState.value = LicenseState()
        announcements.value = emptyList()
        // A null prefs counts as cleared through the ?: true fallback, so no warning is logged
        // when storage was never set.
        val cleared = prefs?.run {
            edit().remove(PREF_LICENSE_STATE).remove(PREF_ANNOUNCEMENTS).commit()
        } ?: true
        if (!cleared) {
            Log.w(TAG_SVC, "[clearCache] failed to clear persisted cache")
        }
    }
}
