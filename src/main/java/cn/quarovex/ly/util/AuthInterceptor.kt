package cn.quarovex.ly.util

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Applies a session that the backend rotated on any call (response header `X-Rotated-Session`,
 * JSON with access_token and refresh_token) through [AuthManager.applyRotatedSession], provided
 * the account did not change while the call ran.
 */
object AuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val epoch = AuthManager.sessionEpoch
        val response = chain.proceed(chain.request())
        response.header("X-Rotated-Session")?.let { rotated ->
            runCatching { AuthManager.applyRotatedSession(rotated, epoch) }
                .onFailure { AppLogger.error(AppLogger.AUTH, "会话轮换未应用", it) }
        }
        return response
    }
}
