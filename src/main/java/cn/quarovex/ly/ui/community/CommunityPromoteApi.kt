/*
 * Quotes and buys timed promotions for a post over an authenticated JSON HTTP API. Both public
 * methods go through call, which reads the current access token, runs the request on the IO
 * dispatcher and returns the status code with the body text. The public methods then turn that
 * pair into parsed results or exceptions. purchase maps 402 and 409 to specific exceptions before
 * the generic error path. One Gson instance and one OkHttpClient are shared by every request.
 */
package cn.quarovex.ly.ui.community

import android.util.Log

import cn.quarovex.ly.util.AppLogger
import cn.quarovex.ly.util.AuthManager

import com.google.gson.Gson
import com.google.gson.JsonParser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// 帖子推广客户端 API
object CommunityPromoteApi {

    private val gson = Gson()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    private val client = OkHttpClient()

    data class PromotePlan(
        val days: Int = 0,
        val cost: Int = 0,
    )

    /**
     * Field names use snake_case because Gson matches JSON keys to field names. Every parameter
     * has a default, so keys missing from the response keep those defaults.
     */
    data class PromoteQuote(
        val enabled: Boolean = true,
        val currency_name: String = "豆豆",
        val balance: Int = 0,
        val post_id: Long = 0,
        val can_promote: Boolean = true,
        val reason: String = "",
        val current_promote_until: String? = null,
        val plans: List<PromotePlan>? = null,
        val max_days: Int = 365,
    )

    data class PromoteOrderResult(
        val order_no: String = "",
        val post_id: Long = 0,
        val days: Int = 0,
        val cost: Int = 0,
        val balance: Int = 0,
        val started_at: String = "",
        val ended_at: String = "",
        val message: String = "",
    )

    /**
     * Holds the balance and required amount so callers can show both numbers.
     */
    class InsufficientPointsException(
        val balance: Int,
        val required: Int,
        message: String,
    ) : Exception(message)

    // 发送请求，成功时返回 (HTTP 状态码, 响应体)
    private suspend fun call(path: String, method: String, payload: Any?): Result<Pair<Int, String>> =
        withContext(Dispatchers.IO) {
            // Without a token the call fails with a login prompt before any network request is
            // made.
            val accessToken = AuthManager.authState.value.accessToken
                ?: return@withContext Result.failure(Exception("请先登录"))
            try {
                val builder = Request.Builder().url(AuthManager.BASE_URL + "/api/v1" + path)
                builder.addHeader("Authorization", "Bearer $accessToken")
                if (method == "GET") {
                    builder.get()
                } else {
                    // A null payload is sent as an empty JSON object, {}.
                    val body = gson.toJson(payload ?: emptyMap<String, Any>()).toRequestBody(jsonMediaType)
                    builder.method(method, body)
                }
                val response = client.newCall(builder.build()).execute()
                val text = response.body?.string() ?: ""
                // Any HTTP status counts as success here; only thrown exceptions become failures,
                // so callers must check the code.
                Result.success(response.code to text)
            } catch (e: Exception) {
                Log.w("CommunityPromoteApi", "$method $path failed: ${e.message}")
                AppLogger.logError(AppLogger.CATEGORY_API, "推广接口失败: $path", e)
                Result.failure(e)
            }
        }

    suspend fun quote(postId: Long): Result<PromoteQuote> {
        // mapCatching turns the error thrown for a non-2xx status into a failed Result.
        return call("/posts/$postId/promote", "GET", null).mapCatching { (code, body) ->
            if (code !in 200..299) {
                error(parseError(code, body))
            }
            gson.fromJson(body, PromoteQuote::class.java)
        }
    }

    suspend fun purchase(postId: Long, days: Int, expectedCost: Int, currentBalance: Int): Result<PromoteOrderResult> {
        val payload = mapOf("days" to days)
        return call("/posts/$postId/promote", "POST", payload).mapCatching { (code, body) ->
            if (code == 402) {
                // 余额不足：优先使用服务端返回的当前余额与所需数量
                val parsed = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull()
                // For example, the body {"balance":5,"need":20} gives balance 5 and need 20. A
                // non-JSON body or missing keys fall back to the caller's currentBalance and
                // expectedCost.
                val balance = runCatching { parsed?.get("balance")?.asInt }.getOrNull() ?: currentBalance
                val need = runCatching { parsed?.get("need")?.asInt }.getOrNull() ?: expectedCost
                throw InsufficientPointsException(balance, need, "豆豆不足（当前 $balance，需要 $need），请先充值")
            }
            if (code == 409) {
                // 已有进行中的推广
                throw Exception("该帖子已在推广期内")
            }
            // Placed after the 402 and 409 checks so those codes get their own exceptions.
            if (code !in 200..299) {
                error(parseError(code, body))
            }
            gson.fromJson(body, PromoteOrderResult::class.java)
        }
    }

    private fun parseError(code: Int, body: String): String {
        val message = runCatching {
            JsonParser.parseString(body).asJsonObject.get("message")?.asString
        }.getOrNull()
        // A 500 with an HTML body has no readable message, so this returns "请求失败 (500)".
        return if (message.isNullOrBlank()) "请求失败 ($code)" else message
    }
}
