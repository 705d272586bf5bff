package cn.quarovex.ly.util

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class SetInviteCodeCoroutine(private val inviteCode: String) {

    /**
     * Sends the code with PUT as {"invite_code": ...}. On success it returns the server's message,
     * which may be null.
     */
    suspend fun run(): Result<String?> {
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
                val detail = parseApiError(responseBody).detail
                return Result.failure(Exception(detail ?: "设置邀请码失败 (${response.code})"))
            }
            val resp = LicenseManager.gson.fromJson(responseBody, LicenseManager.SetInviteCodeResponseDto::class.java)

            // Runs before returning so the status reflects the new code. If it throws, the catch
            // reports failure although the server already accepted the code.
            LicenseManager.refreshStatus()
            return Result.success(resp.message)
        } catch (e: Exception) {
            AppLogger.error(AppLogger.LICENSE, "设置邀请码失败", e)
            return Result.failure(e)
        }
    }
}
