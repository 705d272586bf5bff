package cn.quarovex.ly.util

import android.content.Context
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Each call runs on Dispatchers.IO and reports errors as a Result instead of throwing. Every
 * failure except the login check is logged to both Logcat and AppLogger.
 */
object AiDrawingManager {

    suspend fun fetchBootstrap(): Result<BootstrapResponse> =
        withContext(Dispatchers.IO) {
            val state = AuthManager.authState.value
            // A missing login or token fails at once, before any request is sent. This path is not
            // logged.
            if (!state.isLoggedIn || state.accessToken == null) {
                return@withContext Result.failure(Exception("请先登录"))
            }

            try {
                val request = Request.Builder()
                    .url("${AuthManager.baseUrl}/api/v1/ai-drawing/bootstrap")
                    .get()
                    .addHeader("Authorization", "Bearer ${state.accessToken}")
                    .build()
                val response = client.newCall(request).execute()
                // The body is read before the status check so that an error body can still be
                // parsed for a message. A null body fails even when the status is an error.
                val json = response.body?.string() ?: throw Exception("空响应")
                if (!response.isSuccessful) {
                    // The server's message wins. The fallback appends the HTTP code, so a 500
                    // reads "加载风格失败(500)".
                    throw Exception(ApiErrorParser.parse(json).message ?: "加载风格失败(${response.code})")
                }
                Result.success(gson.fromJson(json, BootstrapResponse::class.java))
            } catch (e: Exception) {
                Log.e("AiDrawingManager", "fetchBootstrap failed", e)
                AppLogger.error(AppLogger.defaultTag, "加载AI绘画风格失败", e)
                Result.failure(e)
            }
        }

    suspend fun fetchTask(taskId: String): Result<TaskResponse> =
        withContext(Dispatchers.IO) {
            val state = AuthManager.authState.value
            if (!state.isLoggedIn || state.accessToken == null) {
                return@withContext Result.failure(Exception("请先登录"))
            }

            try {
                val request = Request.Builder()
                    .url("${AuthManager.baseUrl}/api/v1/ai-drawing/tasks/$taskId")
                    .get()
                    .addHeader("Authorization", "Bearer ${state.accessToken}")
                    .build()
                val response = client.newCall(request).execute()
                val json = response.body?.string() ?: throw Exception("空响应")
                if (!response.isSuccessful) {
                    throw Exception(ApiErrorParser.parse(json).message ?: "加载任务详情失败(${response.code})")
                }
                Result.success(gson.fromJson(json, TaskResponse::class.java))
            } catch (e: Exception) {
                Log.e("AiDrawingManager", "fetchTask failed", e)
                AppLogger.error(AppLogger.defaultTag, "加载AI绘画任务详情失败", e)
                Result.failure(e)
            }
        }

    /**
     * The page and page size values go into the query string unchanged.
     */
    suspend fun fetchTasks(page: Int, pageSize: Int): Result<TaskListResponse> = withContext(Dispatchers.IO) {
        val state = AuthManager.authState.value
        if (!state.isLoggedIn || state.accessToken == null) {
            return@withContext Result.failure(Exception("请先登录"))
        }

        try {
            val request = Request.Builder()
                .url("${AuthManager.baseUrl}/api/v1/ai-drawing/tasks?page=$page&page_size=$pageSize")
                .get()
                .addHeader("Authorization", "Bearer ${state.accessToken}")
                .build()
            val response = client.newCall(request).execute()
            val json = response.body?.string() ?: throw Exception("空响应")
            if (!response.isSuccessful) {
                throw Exception(ApiErrorParser.parse(json).message ?: "加载历史记录失败(${response.code})")
            }
            Result.success(gson.fromJson(json, TaskListResponse::class.java))
        } catch (e: Exception) {
            Log.e("AiDrawingManager", "fetchTasks failed", e)
            AppLogger.error(AppLogger.defaultTag, "加载AI绘画历史记录失败", e)
            Result.failure(e)
        }
    }

    suspend fun fetchCommunityWork(): Result<CommunityWorkResponse> = getJson(
        path = "/api/v1/ai-drawing/community/works/0",
        fallbackMessage = "加载社区作品详情失败",
        responseClass = CommunityWorkResponse::class.java
    )

    suspend fun imageUrisToReferenceUrls(
        uris: List<Uri>,
        context: Context
    ): Result<List<String>> = withContext(Dispatchers.IO) {
        try {
            // The count is checked before any image is compressed, so five URIs fail without
            // reading a single one.
            if (uris.size > 4) {
                throw Exception("最多只能添加 4 张垫图，请减少数量后重试")
            }
            Result.success(
                uris.mapIndexed { index, uri ->
                    val imageBytes = compressImage(context, uri)
                        ?: throw Exception("无法读取第 ${index + 1} 张垫图")
                    // The limit is 4 * 1024 * 1024 = 4,194,304 bytes per compressed image. One bad
                    // image fails the whole list, and no partial result is returned.
                    if (imageBytes.size > 4 * 1024 * 1024) {
                        throw Exception("第 ${index + 1} 张垫图压缩后仍过大，请换用较小图片")
                    }
                    imageBytesToReferenceUrl(index, imageBytes)
                }
            )
        } catch (e: Exception) {
            Log.e("AiDrawingManager", "imageUrisToReferenceUrls failed", e)
            AppLogger.error(AppLogger.defaultTag, "AI绘画垫图读取失败", e)
            Result.failure(e)
        }
    }
}
