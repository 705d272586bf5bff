/*
 * Wraps the server's points endpoints: each public suspend function builds a path and passes it to
 * call together with a Gson parser for its response model. call runs on the IO dispatcher, reads
 * the access token from AuthManager, sends it as a Bearer header, executes the request
 * synchronously on the shared OkHttpClient and turns any exception into Result.failure. The data
 * classes use the JSON key names as field names, so Gson's default naming fills them directly, and
 * CheckinStatus is reused inside both PointsSummary and CheckinResult.
 */
package cn.quarovex.ly.ui.profile

import android.util.Log
import cn.quarovex.ly.util.AppLogger
import cn.quarovex.ly.util.AuthManager
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 积分（豆豆）接口层：余额总览 / 签到 / 签到中心 / 明细。
 */
object PointsApi {
    /**
     * The object is a singleton, so one Gson and one OkHttpClient are shared by every request made
     * through this API.
     */
    private val gson = Gson()
    private val jsonType = "application/json".toMediaType()
    private val client = OkHttpClient()

    /** 连签阶梯：连签满 days 天追加 reward 豆 */
    data class CheckinTier(
        val days: Int = 0,
        val reward: Int = 0
    )

    /**
     * 签到状态（PointsSummary.checkin / CheckinResult.status 共用）。
     * [next_tier] 为下一档阶梯（可空）。
     */
    data class CheckinStatus(
        val enabled: Boolean = true,
        val currency_name: String = "豆豆",
        val balance: Int = 0,
        val checked_today: Boolean = false,
        val checked_date: String? = null,
        val streak: Int = 0,
        val today_reward: Int = 0,
        val next_streak: Int = 0,
        val next_reward: Int = 0,
        val next_tier: CheckinTier? = null,
        val single_reward: Int = 0,
        val streak_rewards: List<CheckinTier>? = null,
        val max_streak_days: Int = 30
    )

    /**
     * Every constructor parameter here and in the other models has a default, so Kotlin also
     * generates a no-arg constructor and fields missing from the JSON keep these defaults.
     */
    data class PointsSummary(
        val currency_name: String = "豆豆",
        val balance: Int = 0,
        val checkin: CheckinStatus? = null
    )

    /**
     * checkedDateMap keys these records by checkin_date, so if two records share a date, only the
     * later one in items is kept.
     */
    data class CheckinRecord(
        val checkin_date: String = "",
        val streak: Int = 0,
        val reward: Int = 0,
        val tier_bonus: Int = 0
    )

    /** 签到中心完整载荷 */
    data class CheckinCenter(
        val enabled: Boolean = true,
        val currency_name: String = "豆豆",
        val balance: Int = 0,
        val today: String = "",
        val checked_today: Boolean = false,
        val streak: Int = 0,
        val today_reward: Int = 0,
        val single_reward: Int = 0,
        val streak_rewards: List<CheckinTier>? = null,
        val max_streak_days: Int = 30,
        // 下一档阶梯
        val next_streak: Int = 0,
        val next_tier_days: Int? = null,
        val next_tier_reward: Int? = null,
        /** 历史总签到天数 */
        val total_days: Int = 0,
        /** 历史最长连签天数 */
        val max_streak: Int = 0,
        /** 月份 */
        val month: String? = null,
        /** 本月签到天数 */
        val month_days: Int = 0,
        /** 本月累计奖励 */
        val month_reward: Int = 0,
        /** 签到记录明细 */
        val items: List<CheckinRecord>? = null
    ) {
        /** 按签到日期索引签到记录 */
        fun checkedDateMap(): Map<String, CheckinRecord> =
            (items ?: emptyList()).associateBy { it.checkin_date }
    }

    /**
     * status carries the refreshed CheckinStatus after the call, and is null if the response
     * leaves it out.
     */
    data class CheckinResult(
        val already_checked: Boolean = false,
        val reward: Int = 0,
        val tier_bonus: Int = 0,
        val streak: Int = 0,
        val message: String = "",
        val status: CheckinStatus? = null
    )

    /**
     * amount is paired with direction, and balance_after is the balance once this entry was
     * applied.
     */
    data class LedgerItem(
        val id: Long = 0,
        val change_type: String = "",
        val direction: String = "income",
        val amount: Int = 0,
        val balance_after: Int = 0,
        val biz_type: String = "",
        val biz_label: String = "",
        val reason: String = "",
        val created_at: String? = null
    )

    /**
     * The page_size default matches the pageSize default of fetchLedger.
     */
    data class LedgerPage(
        val currency_name: String = "豆豆",
        val page: Int = 1,
        val page_size: Int = 20,
        val total: Int = 0,
        val income_total: Int = 0,
        val expense_total: Int = 0,
        val items: List<LedgerItem>? = null
    )

    /**
     * 发起请求并用 [parser] 解析响应体；非 2xx 时优先取响应 JSON 中的 detail 作为错误信息。
     */
    private suspend fun <T> call(
        method: String,
        path: String,
        payload: Any?,
        requireLogin: Boolean,
        parser: (String) -> T
    ): Result<T> = withContext(Dispatchers.IO) {
        /**
         * The token is read once per request from the current auth state; with requireLogin false
         * and no token, the request goes out without an Authorization header.
         */
        val accessToken = AuthManager.authState.value.accessToken
        if (requireLogin && accessToken == null) {
            return@withContext Result.failure(Exception("请先登录"))
        }
        try {
            // path may already carry a query string, which is appended as is.
            val builder = Request.Builder().url(AuthManager.BASE_URL + "/api/v1" + path)
            if (accessToken != null) {
                builder.addHeader("Authorization", "Bearer $accessToken")
            }
            when (method) {
                "GET" -> builder.get()
                "DELETE" -> builder.delete()
                else -> {
                    // A null payload is sent as an empty JSON object, which is what checkIn posts.
                    val json = gson.toJson(payload ?: emptyMap<String, Any>())
                    builder.method(method, json.toRequestBody(jsonType))
                }
            }
            val response = client.newCall(builder.build()).execute()
            // A missing body becomes an empty string, so both the error branch and the parser
            // always receive a String.
            val text = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                val fallback = "请求失败(${response.code})"
                // For a body like {"detail":"x"} the message is x; a non-JSON body, a null parse
                // result or a missing or non-string detail all fall back to, for example,
                // 请求失败(500).
                val message = runCatching {
                    val map = gson.fromJson(text, Map::class.java)!!
                    map["detail"] as? String ?: fallback
                }.getOrDefault(fallback)
                throw Exception(message)
            }
            Result.success(parser(text))
        } catch (e: Exception) {
            // HTTP errors thrown above, network errors and parser exceptions all end here, so the
            // caller gets a failed Result instead of an exception.
            Log.w("PointsApi", "$method $path failed: ${e.message}")
            AppLogger.error(AppLogger.apiTag, "豆豆接口失败: $path", e)
            Result.failure(e)
        }
    }

    /** 余额总览 + 签到状态 */
    suspend fun fetchSummary(): Result<PointsSummary> =
        call("GET", "/app/points/summary", null, true) {
            gson.fromJson(it, PointsSummary::class.java)
        }

    /** 每日签到 */
    suspend fun checkIn(): Result<CheckinResult> =
        call("POST", "/app/points/checkin", null, true) {
            gson.fromJson(it, CheckinResult::class.java)
        }

    /** 签到中心 */
    suspend fun fetchCheckinCenter(month: String? = null, limit: Int = 0): Result<CheckinCenter> {
        // With month null and limit 0 the path is /app/points/checkin?limit=0; limit is always
        // sent, month only when given.
        val path = buildString {
            append("/app/points/checkin?limit=").append(limit)
            if (month != null) append("&month=").append(month)
        }
        // Uses the same path as checkIn, but with GET it reads the center instead of checking in.
        return call("GET", path, null, true) {
            gson.fromJson(it, CheckinCenter::class.java)
        }
    }

    /** 豆豆流水（分页） */
    suspend fun fetchLedger(page: Int = 1, pageSize: Int = 20, direction: String? = null): Result<LedgerPage> {
        // For page 2, pageSize 20 and direction "income" the path is
        // /app/points/ledger?page=2&page_size=20&direction=income; a null direction leaves the
        // filter out.
        val path = buildString {
            append("/app/points/ledger?page=").append(page)
            append("&page_size=").append(pageSize)
            if (direction != null) append("&direction=").append(direction)
        }
        return call("GET", path, null, true) {
            gson.fromJson(it, LedgerPage::class.java)
        }
    }
}
