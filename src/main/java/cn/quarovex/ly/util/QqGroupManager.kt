/*
 * Fetches the QQ group config from the backend on the IO dispatcher, publishes it through the
 * state flow and keeps the raw JSON in prefs when prefs is set. Failures are logged and returned
 * as a failed Result, and the flow keeps its last value.
 */
package cn.quarovex.ly.util

import android.content.SharedPreferences
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** The official QQ group's config: fetched from the backend, kept in memory and cached on disk. */
object QqGroupManager {
    var prefs: SharedPreferences? = null
    val gson = Gson()
    val mutableConfig = MutableStateFlow(QqGroupConfig())
    val config: StateFlow<QqGroupConfig> = mutableConfig.asStateFlow()
    private val httpClient = OkHttpClient()

    suspend fun refresh(): Result<QqGroupConfig> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder().url("${AuthManager.baseUrl}/api/v1/app/qq-group-config").get().build()
            // Status and body are read inside use, so the response is closed before parsing.
            val (code, body) = httpClient.newCall(request).execute().use { it.code to (it.body?.string() ?: "") }
            if (code !in 200..299) error(parseApiError(body).message ?: "获取QQ群配置失败 ($code)")
            val config = gson.fromJson(body, QqGroupConfig::class.java)
            mutableConfig.value = config
            // The raw body is cached, not the parsed object.
            prefs?.edit()?.putString("qq_group_config_json", body)?.apply()
            config
        }.onFailure { AppLogger.error(AppLogger.API, "获取QQ群配置失败", it) }
    }
}
