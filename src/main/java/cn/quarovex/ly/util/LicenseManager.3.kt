package cn.quarovex.ly.util

import android.content.SharedPreferences
import android.util.Log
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
import okhttp3.OkHttpClient

object LicenseManager {

    private const val TAG_SVC = "LicenseManager"

    /** 持久化缓存所用的 SharedPreferences，由外部注入 */
    var prefs: SharedPreferences? = null
    private val gson = Gson()
    private const val PREF_LICENSE_STATE = "license_state_json"
    private const val PREF_ANNOUNCEMENTS = "announcements_json"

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
     * Gson does not apply Kotlin default values when it builds these objects, so a missing JSON
     * field yields 0 or null rather than the defaults shown.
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

    data class BindParentInviteCodeResponseDto(
        val success: Boolean,
        val parent_invite_code: String,
        val parent_bound_at: String,
        val message: String
    )

    data class SetInviteCodeResponseDto(
        val success: Boolean,
        val invite_code: String,
        val message: String
    )

    /**
     * Property names match the JSON keys, which Gson maps by field name, so they must stay
     * snake_case.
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

    private val licenseState = MutableStateFlow(LicenseState())
    val licenseStateFlow: StateFlow<LicenseState> = licenseState.asStateFlow()

    /**
     * OkHttp runs application interceptors in the order added, so AppContextHolder.interceptor
     * sees each request before AuthInterceptor.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(AppContextHolder.interceptor)
        .addInterceptor(AuthInterceptor)
        .build()

    // ── canUse 拒绝原因 ────────────────────────────────────────────

    private val denyMessage = MutableStateFlow<String?>(null)
    val denyMessageFlow: StateFlow<String?> = denyMessage.asStateFlow()

    // ── announcements ─────────────────────────────────────────────

    private val announcements = MutableStateFlow<List<AnnouncementItem>>(emptyList())
    val announcementsFlow: StateFlow<List<AnnouncementItem>> = announcements.asStateFlow()

    /** 后台任务作用域（IO 线程，子任务失败互不影响） */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 获取指定功能的剩余额度提示文本（用于 UI 显示） */
    fun getRemainingMessage(featureKey: String): String {
        val state = licenseState.value
        val authState = AuthManager.authState.value
        if (!authState.isLoggedIn) {
            return USAGE_TEXT_MEMBERSHIP_REQUIRED
        }
        // This check ignores the expiry time, unlike canUse, so a lapsed licence still shows no
        // quota text.
        if (state.isLicensed) {
            return ""
        }
        val feature = state.features[featureKey] ?: run {
            Log.w(TAG_SVC, "[getRemainingMessage] feature '$featureKey' not found, featuresLoaded=${state.features.size}")
            return "功能配置未加载，请检查网络后重试"
        }
        when {
            !feature.enabled -> return "该功能暂时关闭"
            // The limit -1 means unlimited and 0 means licence-only. An empty string means there
            // is nothing to show.
            feature.daily_free_limit == -1 -> return ""  // 无限次
            feature.daily_free_limit == 0 -> return "该功能需要授权才能使用"
            feature.remaining <= 0 -> return "今日免费次数已用完（${feature.today_used}/${feature.daily_free_limit}），请授权解锁"
            else -> return ""
        }
    }

    suspend fun refreshStatus(): Result<StatusResponseDto> = withContext(Dispatchers.IO) {
        Result.failure<StatusResponseDto>(UnsupportedOperationException())
    }

    /**
     * 带重试的刷新逻辑
     */
    suspend fun refreshStatusWithRetry(maxAttempts: Int): Result<Any?> {
        var lastError: Throwable? = null
        // Waits 300 ms, then 600 ms, and so on between attempts, with no wait after the last one.
        // A maxAttempts of 0 or less makes no attempt and returns the default failure.
        repeat(maxAttempts) { attempt ->
            val result = refreshStatus()
            if (!result.isFailure) return result
            lastError = result.exceptionOrNull()
            Log.w(TAG_SVC, "[refreshStatusWithRetry] attempt ${attempt + 1}/$maxAttempts failed: ${lastError?.message}")
            if (attempt < maxAttempts - 1) delay(300L * (attempt + 1))
        }
        return Result.failure(lastError ?: Exception("刷新授权状态失败"))
    }

    /**
     * 校验功能使用权限，自动刷新过期数据
     * 1. 检查登录态和授权过期
     * 2. 检查功能是否存在
     * 3. 从服务端拉取最新 features，检查剩余额度
     */
    suspend fun canUse(featureKey: String): Boolean {
        val localState = licenseState.value
        val authState = AuthManager.authState.value

        // 0. 当前必须已登录
        if (!authState.isLoggedIn) {
            Log.w(TAG_SVC, "[canUse] DENIED: not logged in")
            denyMessage.value = USAGE_TEXT_MEMBERSHIP_REQUIRED
            return false
        }

        // 1. 检查授权是否过期
        var attemptedRefresh = false
        var state = localState
        // A missing expiry means the licence never lapses here. If the expiry cannot be parsed,
        // the fallback of 0 counts it as already expired, so a refresh is forced.
        if (state.isLicensed && !state.expiresAt.isNullOrBlank() &&
            (DateUtils.parseInstant(state.expiresAt)?.toEpochMilli() ?: 0L) <= System.currentTimeMillis()
        ) {
            attemptedRefresh = true
            val refreshResult = refreshStatus()
            if (refreshResult.isFailure) {
                denyMessage.value = "授权状态刷新失败，请检查网络后重试"
                return false
            }
            // Re-read the state because a successful refresh may have replaced it; the local copy
            // from the start of the call is stale.
            state = licenseState.value
        }
        // 已授权，直接放行
        if (state.isLicensed) return true

        // 2. 检查功能是否存在
        val feature = state.features[featureKey] ?: run {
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
            Log.w(TAG_SVC, "[canUse] DENIED: feature requires license (limit=0)")
            denyMessage.value = "该功能需要授权才能使用"
            return false
        }

        // 6. 检查本地缓存的剩余额度
        val cachedRemaining = feature.remaining
        // A remaining value of -1 means no quota applies, matching what recordUsage writes for
        // licensed or unlimited features.
        if (cachedRemaining == -1) return true   // 无限次额度
        if (cachedRemaining > 0) return true     // 还有剩余额度

        // 7. 额度已 0，尝试刷新数据
        var refreshOk = attemptedRefresh
        if (!attemptedRefresh) {
            val retryResult = refreshStatus()
            if (!retryResult.isFailure) refreshOk = true
        }
        state = licenseState.value
        if (state.isLicensed) return true
        val refreshedFeature = state.features[featureKey]
        // Only trust the refreshed quota when this call actually got fresh data. Otherwise, fall
        // through and deny using the counts shown.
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
        // Record locally before the report is launched, so a following canUse sees the lower quota
        // without waiting for the network. The report's Result is discarded.
        recordUsage(featureKey)
        scope.launch { reportUse(featureKey) }
    }

    /**
     * 本地先记录一次使用
     */
    private fun recordUsage(featureKey: String) {
        val current = licenseState.value
        // Unknown features are not counted, and nothing is persisted for them.
        val feature = current.features[featureKey] ?: return
        val newUsed = feature.today_used + 1
        // For example, limit 5 and today_used 2 gives newUsed 3 and remaining 2. At today_used 5,
        // max(0, 5 - 6) keeps remaining at 0 instead of -1, which would read as unlimited.
        val updatedFeatures = current.features + (featureKey to feature.copy(
            today_used = newUsed,
            remaining = if (current.isLicensed || feature.daily_free_limit == -1)
                -1
            else
                maxOf(0, feature.daily_free_limit - newUsed)
        ))
        licenseState.value = current.copy(features = updatedFeatures)
        persistLicenseState()
    }

    suspend fun reportUse(featureKey: String): Result<Unit> = withContext(Dispatchers.IO) {
        Result.failure<Unit>(UnsupportedOperationException())
    }

    // ── 激活 ──────────────────────────────────────────────────────

    suspend fun activate(code: String): Result<String> = withContext(Dispatchers.IO) {
        Result.failure<String>(UnsupportedOperationException())
    }

    suspend fun setInviteCode(inviteCode: String): Result<String> = withContext(Dispatchers.IO) {
        Result.failure<String>(UnsupportedOperationException())
    }

    suspend fun bindParentInviteCode(inviteCode: String): Result<String> = withContext(Dispatchers.IO) {
        Result.failure<String>(UnsupportedOperationException())
    }

    suspend fun fetchAnnouncements(): Result<List<AnnouncementItem>> = withContext(Dispatchers.IO) {
        Result.failure<List<AnnouncementItem>>(UnsupportedOperationException())
    }

    suspend fun fetchDailyUsage(): Result<Unit> = withContext(Dispatchers.IO) {
        Result.failure<Unit>(UnsupportedOperationException())
    }

    suspend fun fetchInviteLeaderboard(period: String): Result<Unit> = withContext(Dispatchers.IO) {
        Result.failure<Unit>(UnsupportedOperationException())
    }

    // ── 持久化 ────────────────────────────────────────────────────

    private fun persistLicenseState() {
        prefs?.let {
            // commit() writes synchronously on the calling thread, so markUse blocks its caller
            // until the write finishes.
            val success = it.edit().putString(PREF_LICENSE_STATE, gson.toJson(licenseState.value)).commit()
            if (!success) {
                Log.w(TAG_SVC, "[persistLicenseState] failed to synchronously persist cache")
            }
        }
    }

    private fun persistAnnouncements() {
        // When prefs has not been injected, nothing is written and no warning is logged.
        prefs?.let {
            val success = it.edit().putString(PREF_ANNOUNCEMENTS, gson.toJson(announcements.value)).commit()
            if (!success) {
                Log.w(TAG_SVC, "[persistAnnouncements] failed to synchronously persist cache")
            }
        }
    }

    /** 强制清除缓存 */
    fun clearCache() {
        licenseState.value = LicenseState()
        announcements.value = emptyList()
        // A missing prefs counts as cleared, since there is nothing persisted to remove.
        val cleared = prefs?.run {
            edit().remove(PREF_LICENSE_STATE).remove(PREF_ANNOUNCEMENTS).commit()
        } ?: true
        if (!cleared) {
            Log.w(TAG_SVC, "[clearCache] failed to clear persisted cache")
        }
    }
}
