package cn.quarovex.ly.util

import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object AiDrawingManager {

    private const val TAG = "AiDrawingManager"
    private val gson = Gson()
    private val client = OkHttpClient()

    suspend fun createTask(
        styleKey: String?,
        prompt: String,
        size: String,
        quality: String,
        resolution: String,
        referenceImages: List<String>,
    ): Result<TaskResponse> = withContext(Dispatchers.IO) {
        val state = AuthManager.authState.value
        // This check sits outside the try, so a logged-out call returns failure without being
        // logged or sent to ErrorReporter.
        if (!state.isLoggedIn || state.accessToken == null) {
            return@withContext Result.failure(Exception("请先登录"))
        }
        try {
            val url = AuthManager.baseUrl + "/api/v1/ai-drawing/tasks"
            val request = CreateTaskRequest(
                style_key = styleKey,
                // The short prompt is capped at 2000 characters; the full text goes in user_prompt.
                prompt = prompt.take(2000),
                user_prompt = prompt,
                size = size,
                quality = quality,
                resolution = resolution,
                reference_image_urls = referenceImages,
            )
            val json = gson.toJson(request)
            val httpRequest = Request.Builder()
                .url(url)
                .post(json.toRequestBody("application/json".toMediaType()))
                .addHeader("Authorization", "Bearer " + state.accessToken)
                .build()
            // This is a blocking call, which is why the whole function runs on Dispatchers.IO.
            val response = client.newCall(httpRequest).execute()
            // The body is read before the status check so that error responses can still be parsed
            // for a server message. A missing body fails even on success.
            val responseBody = response.body?.string() ?: throw Exception("空响应")
            if (!response.isSuccessful) {
                // The server's message is preferred. The HTTP code is shown only when the body
                // yields none.
                val message = ApiErrorParser.parse(responseBody).message
                    ?: "生成失败(${response.code})"
                throw Exception(message)
            }
            Result.success(gson.fromJson(responseBody, TaskResponse::class.java))
        } catch (e: Exception) {
            Log.e(TAG, "createTask failed", e)
            // Network errors, HTTP errors and parse errors all reach this report, not only server
            // rejections.
            ErrorReporter.report(ErrorReporter.aiDrawing, "AI绘画生成失败", e)
            Result.failure(e)
        }
    }

    /**
     * Property names match the JSON keys exactly, since Gson serializes field names as written.
     * Null fields are left out of the request body by Gson's default settings.
     */
    data class CreateTaskRequest(
        val style_key: String? = null,
        val prompt: String? = null,
        val user_prompt: String,
        val final_prompt: String? = null,
        val points_cost: Int? = null,
        val size: String = "1024*1024",
        val quality: String = "free",
        val resolution: String = "2k",
        val reference_image_urls: List<String> = emptyList(),
        val style_mappings: List<String>? = null,
    )

    data class TaskResponse(
        val task_id: String,
        val status: String,
        val cost_points: Int,
        val style_key: String? = null,
        val user_prompt: String = "",
        val final_prompt: String = "",
        val size: String = "",
        val quality: String = "",
        val resolution: String = "2k",
        val reference_image_count: Int = 0,
        val result_urls: List<String> = emptyList(),
        val asset_ids: List<Long> = emptyList(),
        val error_code: String? = null,
        val error_message: String? = null,
        val failure_reason: String? = null,
        val refunded: Boolean = false,
        val refund_points: Int = 0,
        val community_work_id: Long? = null,
        val community_status: String? = null,
        val created_at: String? = null,
        val finished_at: String? = null,
    )

    data class TaskListResponse(
        val items: List<TaskResponse> = emptyList(),
        val total: Int = 0,
    )

}
