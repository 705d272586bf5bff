package cn.quarovex.ly.util

import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ReportUseCoroutine(private val featureKey: String) {

    /**
     * Reports one use of featureKey. Every outcome, including a changed account, comes back as
     * Result.failure rather than a thrown exception.
     */
    suspend fun run(): Result<UseFeatureResult> {
        // The epoch pins the account this call started for. checkEpoch throws once it moves, and
        // the catch turns that into a failure.
        val (epoch, snapshot) = AuthManager.getSessionSnapshot()
        if (!snapshot.isLoggedIn || snapshot.accessToken == null) return Result.failure(Exception("未登录"))
        return try {
            val url = "${AuthManager.baseUrl}/api/v1/license/use/$featureKey"
            val response = LicenseManager.httpClient.newCall(buildRequest(url, snapshot.accessToken)).execute()
            val body = response.body?.string() ?: throw Exception("空响应")
            // Rechecked after each network round trip, so a reply that arrives after an account
            // switch is dropped before it is parsed.
            synchronized(AuthManager) { checkEpoch(epoch) }
            if (response.code == 401) {
                Log.w("LicenseManager", "[reportUse] 401, attempting token refresh...")
                // Retries only once, with whatever token authState holds now. A second 401 is
                // returned as a failure carrying the server's detail.
                if (!AuthManager.isSessionCurrent(epoch)) return Result.failure(Exception("登录已过期"))
                val fresh = synchronized(AuthManager) { checkEpoch(epoch); AuthManager.authState.value }
                val retryResponse = LicenseManager.httpClient.newCall(buildRequest(url, fresh.accessToken)).execute()
                val retryBody = retryResponse.body?.string() ?: throw Exception("空响应")
                synchronized(AuthManager) { checkEpoch(epoch) }
                if (!retryResponse.isSuccessful) {
                    val detail = synchronized(AuthManager) { checkEpoch(epoch); parseApiError(retryBody) }.detail
                    return Result.failure(Exception(detail ?: "使用受限 (${retryResponse.code})"))
                }
                return Result.success(LicenseManager.gson.fromJson(retryBody, UseFeatureResult::class.java))
            }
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
        if (epoch != AuthManager.sessionEpoch) throw IllegalStateException("登录账号已变化，请重新操作")
    }

    private fun buildRequest(url: String, token: String?) = Request.Builder()
        .url(url)
        .post("".toRequestBody("application/json".toMediaType()))
        .addHeader("Authorization", "Bearer $token")
        .build()
}
