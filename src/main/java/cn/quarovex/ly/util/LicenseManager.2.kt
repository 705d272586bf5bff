package cn.quarovex.ly.util

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

object LicenseManager {

    // 全局单例方案：公告状态持久化到 MMKV，重启后可立即显示，不需要等待 API
    private val _announcements = kotlinx.coroutines.flow.MutableStateFlow<List<AnnouncementDto>>(
        KeyValueStore.kv.decodeString("lm_announcements_cache")?.let {
            gson.fromJson(it, object : com.google.gson.reflect.TypeToken<List<AnnouncementDto>>() {}.type)
        } ?: emptyList()
    )
    val announcements: kotlinx.coroutines.flow.StateFlow<List<AnnouncementDto>> = _announcements

    /**
     * The initializer of _announcements above reads the cache before this property is set, because
     * object properties initialize in declaration order, so it repeats the key as a literal. The
     * two strings must stay equal.
     */
    private val cacheKeyAnnouncements = "lm_announcements_cache"

    /**
     * A write failure is only logged, so the in-memory list is already updated even when the cache
     * keeps the old value.
     */
    private fun persistAnnouncements() {
        runCatching {
            KeyValueStore.kv.encode(cacheKeyAnnouncements, gson.toJson(_announcements.value))
        }.onFailure { AppErrorLogger.log(AppErrorLogger.tag, "公告缓存持久化失败", it) }
    }

    /**
     * execute() blocks, so the whole call runs on the IO dispatcher. The epoch from the snapshot
     * tags the session that this request belongs to.
     */
    suspend fun fetchDailyUsage(): Result<DailyUsageDto> = withContext(Dispatchers.IO) {
        val (epoch, authState) = AuthManager.getSessionSnapshot()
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
                // This is thrown inside the try, so the catch below turns it into Result.failure
                // and logs it like any other error.
                if (epoch != AuthManager.sessionEpoch) throw IllegalStateException("登录账号已变化，请重新操作")
            }
            Log.d("LicenseManager", "[fetchDailyUsage] code=${response.code}, body=${body.take(300)}")
            if (response.code == 401) {
                Log.w("LicenseManager", "[fetchDailyUsage] 401, attempting token refresh...")
                // Only one refresh and retry is made. A second 401 falls into the non-success
                // branch below.
                if (!AuthManager.refreshToken(epoch)) return@withContext Result.failure(Exception("登录已过期"))
                // The epoch check and the token read happen under the same lock, so the retry
                // carries a token from the session that started the call.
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
                // If the error body gives no message, the HTTP code is put in the text, for
                // example "获取每日免费次数失败 (403)".
                if (!retryResponse.isSuccessful) {
                    val resp = synchronized(AuthManager) {
                        if (epoch != AuthManager.sessionEpoch) throw IllegalStateException("登录账号已变化，请重新操作")
                        parseApiError(retryBody)
                    }
                    return@withContext Result.failure(Exception(resp.message ?: "获取每日免费次数失败 (${retryResponse.code})"))
                }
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
     * Being logged out is not an error here. The result is success and the cached list is left as
     * it is.
     */
    suspend fun fetchAnnouncements(): Result<Unit> = withContext(Dispatchers.IO) {
        val (epoch, authState) = AuthManager.getSessionSnapshot()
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
            Log.d("LicenseManager", "[fetchAnnouncements] code=${response.code}, body=${body.take(500)}")
            if (response.code == 401) {
                Log.w("LicenseManager", "[fetchAnnouncements] 401, attempting token refresh...")
                if (!AuthManager.refreshToken(epoch)) return@withContext Result.failure(Exception("登录已过期"))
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
                val list = gson.fromJson<List<AnnouncementDto>>(retryBody, object : com.google.gson.reflect.TypeToken<List<AnnouncementDto>>(){}.type)
                // The epoch check, the state update and the cache write sit in one synchronized
                // block on AuthManager. This pairs them with the other epoch checks, so a list
                // fetched for an earlier session is not published or persisted.
                synchronized(AuthManager) {
                    if (epoch != AuthManager.sessionEpoch) throw IllegalStateException("登录账号已变化，请重新操作")
                    _announcements.value = list
                    persistAnnouncements()
                }
                return@withContext Result.success(Unit)
            }
            if (!response.isSuccessful) {
                val resp = synchronized(AuthManager) {
                    if (epoch != AuthManager.sessionEpoch) throw IllegalStateException("登录账号已变化，请重新操作")
                    parseApiError(body)
                }
                return@withContext Result.failure(Exception(resp.message ?: "获取公告失败 (${response.code})"))
            }
            val list = gson.fromJson<List<AnnouncementDto>>(body, object : com.google.gson.reflect.TypeToken<List<AnnouncementDto>>(){}.type)
            synchronized(AuthManager) {
                if (epoch != AuthManager.sessionEpoch) throw IllegalStateException("登录账号已变化，请重新操作")
                _announcements.value = list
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
     * Unlike the calls above, this reads authState without an epoch snapshot and does not refresh
     * on 401. A 401 returns failure, and an account switch during the request does not discard the
     * result.
     */
    suspend fun fetchInviteLeaderboard(board: String): Result<InviteLeaderboard> = withContext(Dispatchers.IO) {
        val authState = AuthManager.authState.value
        if (!authState.isLoggedIn || authState.accessToken == null) return@withContext Result.failure(Exception("未登录"))
        try {
            // The server is always asked for at most 50 entries. board is inserted into the query
            // as given.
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
            val leaderboard = gson.fromJson(body, InviteLeaderboard::class.java)
            Result.success(leaderboard)
        } catch (e: Exception) {
            AppErrorLogger.log(AppErrorLogger.tag, "邀请排行榜加载失败", e)
            Result.failure(e)
        }
    }
}
