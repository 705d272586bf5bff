package cn.quarovex.ly.ui.community

import android.util.Log
import cn.quarovex.ly.util.AuthManager
import cn.quarovex.ly.util.ErrorLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object CommunityApi {
    /**
     * Defaults let Gson keep these values when a key is missing.
     */
    data class UserProfile(
        val user_id: Long = 0L,
        val nickname: String = "",
        val avatar_url: String = "",
        val post_count: Int = 0,
        val liked_count: Int = 0,
        val follower_count: Int = 0,
    )

    data class UploadPolicy(
        val provider: String = "qiniu",
        val bucket: String = "",
        val upload_url: String = "",
        val token: String = "",
        val object_key: String = "",
        val file_url: String = "",
        val expire_seconds: Int = 3600,
        val max_bytes: Long = 0L,
        val asset_type: String = "attachment",
        val file_name: String = "",
        val mime_type: String = "",
    )

    // Sends a request to the community backend and parses the response body;
    // a non-2xx status fails with the server's "detail" message when present.
    private suspend fun <T> call(
        path: String,
        method: String,
        payload: Any? = null,
        requireLogin: Boolean,
        parser: (String) -> T,
    ): Result<T> = withContext(Dispatchers.IO) {
        val accessToken = AuthManager.state.value.accessToken
        /**
         * Login-only calls fail here without any network request; other calls still send the token
         * when one exists.
         */
        if (requireLogin && accessToken == null) {
            return@withContext Result.failure(Exception("\u8bf7\u5148\u767b\u5f55"))
        }
        try {
            val builder = Request.Builder().url(buildUrl(path))
            if (accessToken != null) {
                builder.addHeader("Authorization", "Bearer $accessToken")
            }
            when (method) {
                "GET" -> builder.get()
                "DELETE" -> builder.delete()
                else -> {
                    // Every other method sends a JSON body; a null payload becomes "{}" because
                    // OkHttp rejects POST or PUT without one.
                    val json = gson.toJson(payload ?: emptyMap<String, Any>())
                    val body = json.toRequestBody(jsonMediaType)
                    builder.method(method, body)
                }
            }
            // execute() blocks, which the IO dispatcher permits.
            val response = client.newCall(builder.build()).execute()
            val text = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                val fallback = "\u8bf7\u6c42\u5931\u8d25(" + response.code + ")"
                val message = runCatching {
                    // A blank or non-object body throws here, so the message falls back to one
                    // carrying the status code.
                    val map = gson.fromJson(text, Map::class.java)!!
                    map["detail"] as? String ?: fallback
                }.getOrDefault(fallback)
                throw Exception(message)
            }
            // Parser exceptions are caught below and returned as failures too.
            Result.success(parser(text))
        } catch (e: Exception) {
            Log.w("CommunityApi", "$method $path failed: ${e.message}")
            ErrorLog.record(ErrorLog.source, "\u793e\u533a\u63a5\u53e3\u5931\u8d25: " + path, e)
            Result.failure(e)
        }
    }
}
