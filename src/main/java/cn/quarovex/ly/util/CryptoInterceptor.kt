package cn.quarovex.ly.util

import okhttp3.Interceptor
import okhttp3.Response

/** Signs each request natively over its method and path with a timestamp (`X-Timestamp`, `X-Signature`). */
object CryptoInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val timestamp = System.currentTimeMillis()
        val signature = NativeAuthBridge.signRequest("${request.method} ${request.url.encodedPath}", timestamp)
        return chain.proceed(
            request.newBuilder()
                .header("X-Timestamp", timestamp.toString())
                .header("X-Signature", signature)
                .build()
        )
    }
}
