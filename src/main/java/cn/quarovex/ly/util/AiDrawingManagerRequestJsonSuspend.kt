package cn.quarovex.ly.util

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

/** 统一带登录 JSON 请求编译器类 */
internal class AiDrawingManagerRequestJsonSuspend(
    private val path: String,
    private val method: String,
    private val bodyJson: String?,
    private val errorPrefix: String,
    private val responseClass: Class<Any>,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    private var label = 0


    /**
     * Each invoke runs a fresh copy from create, so it starts at label 0.
     */
    override fun invoke(scope: CoroutineScope, completion: Continuation<Any?>): Any? {
        val p1 = create(scope, completion)
        val coroutineScope: Any = p1
        return (coroutineScope as AiDrawingManagerRequestJsonSuspend).invokeSuspend(Unit)
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        AiDrawingManagerRequestJsonSuspend(
            path,
            method,
            bodyJson,
            errorPrefix,
            responseClass,
            completion as Continuation<Any?>,
        )

    override fun invokeSuspend(o1: Any?): Any? {
        // There is only step 0, so any other label means this was resumed without invoke.
        if (label != 0) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // A failure passed in as the resume value is rethrown before any request is built.
        FailureFactory.throwOnFailure(o1)

        val authState = AuthManager.authState.value
        // If not logged in or the token is null, a FailureResult is returned and nothing is sent.
        if (!authState.isLoggedIn || authState.accessToken == null) {
            val j: FailureResult = ai.onnxruntime.a_2.d("请先登录")
            return ResultBox(j)
        }
        var o2: Any?
        try {
            val requestBuilder = Request.Builder().url("${AuthManager.baseUrl}$path")
                .addHeader("Authorization", "Bearer ${authState.accessToken}")

            // Only POST sends a body, and a null bodyJson becomes "{}". Any other method string
            // sends GET.
            when (method) {
                "POST" -> requestBuilder.post(
                    (bodyJson ?: "{}").toRequestBody("application/json".toMediaType())
                )

                "DELETE" -> requestBuilder.delete()
                else -> requestBuilder.get()
            }

            // execute() blocks the calling thread until the response arrives.
            val response = AiDrawingManager.client.newCall(requestBuilder.build()).execute()
            // A missing body counts as an error even when the status code is a success.
            val bodyStr = response.body?.string() ?: throw Exception("空响应")

            if (!response.isSuccessful) {
                // The server's parsed message wins. Otherwise the text is errorPrefix plus the
                // code, e.g. "prefix(404)".
                throw Exception(
                    ApiErrorParser.parse(bodyStr).message
                        ?: "$errorPrefix(${response.code})"
                )
            }
            o2 = AiDrawingManager.gson.fromJson(bodyStr, responseClass)
        } catch (e: Exception) {
            Log.e("AiDrawingManager", errorPrefix, e)
            AppLogger2.log(AppLogger2.logTag, errorPrefix, e)
            o2 = FailureFactory.createFailure(e)
        }
        return ResultBox(o2)
    }
}
