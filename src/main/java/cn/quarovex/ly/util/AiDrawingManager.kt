/*
 * Wraps the AI drawing HTTP API. Each public suspend call reads the current login snapshot and
 * returns a failure before any network traffic if there is no token. Otherwise it runs a blocking
 * OkHttp call on the IO dispatcher with a bearer header, and Gson parses the JSON body into one of
 * the nested data classes. Every exception becomes `Result.failure`. Task and bootstrap calls
 * build their requests inline, while the community and point-code calls go through
 * `getJson`/`requestJson`. Picked reference images are decoded, downscaled, JPEG-encoded and
 * turned into base64 data URLs, the strings `createTask` sends in `reference_image_urls`.
 */
package cn.quarovex.ly.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.ByteArrayOutputStream

/**
 * A singleton object, so every caller shares the one `Gson` and the one `OkHttpClient` below.
 */
object AiDrawingManager {

    private const val TAG = "AiDrawingManager"
    /**
     * Longest allowed side, in pixels, of a reference image after compression; for example,
     * 4096x3072 gives scale 0.5 and becomes 2048x1536.
     */
    private const val REFERENCE_MAX_SIDE = 2048
    private val gson = Gson()
    /**
     * One client is reused for every call so its connection pool is shared; its `execute()`
     * blocks, which is why each call runs inside `withContext(Dispatchers.IO)`.
     */
    private val client = OkHttpClient()

    /**
     * Posts a new drawing task and returns the server's `TaskResponse`; unlike the fetch calls,
     * failures here are also sent to `ErrorReporter` under its `aiDrawing` channel.
     */
    suspend fun createTask(
        styleKey: String?,
        prompt: String,
        size: String,
        quality: String,
        resolution: String,
        referenceImages: List<String>,
    ): Result<TaskResponse> = withContext(Dispatchers.IO) {
        // The state is read once, so the token put in the header is the same value that passed the
        // check.
        val state = AuthManager.authState.value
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
            val response = client.newCall(httpRequest).execute()
            // The body is read before the status check so that an error body can still be handed
            // to `ApiErrorParser`; a null body throws and lands in the catch below.
            val responseBody = response.body?.string() ?: throw Exception("空响应")
            if (!response.isSuccessful) {
                // If the parser yields no message, the text carries the HTTP code, e.g. a 500
                // gives "生成失败(500)".
                val message = ApiErrorParser.parse(responseBody).message
                    ?: "生成失败(${response.code})"
                throw Exception(message)
            }
            Result.success(gson.fromJson(responseBody, TaskResponse::class.java))
        } catch (e: Exception) {
            Log.e(TAG, "createTask failed", e)
            ErrorReporter.report(ErrorReporter.aiDrawing, "AI绘画生成失败", e)
            Result.failure(e)
        }
    }

    /**
     * Gson uses the property names as JSON keys, so these snake_case names are the wire field
     * names; `createTask` leaves `final_prompt`, `points_cost` and `style_mappings` null.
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

    /**
     * One task as returned by create and fetch; `task_id`, `status` and `cost_points` have no
     * defaults, the rest fall back when constructed in Kotlin.
     */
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

    /**
     * One page of tasks from `fetchTasks`, with `total` as the overall count.
     */
    data class TaskListResponse(
        val items: List<TaskResponse> = emptyList(),
        val total: Int = 0,
    )

    /**
     * GETs the bootstrap endpoint with the same login check, empty-body and error-message handling
     * as `createTask`, parsing into `BootstrapResponse`.
     */
    suspend fun fetchBootstrap(): Result<BootstrapResponse> =
        withContext(Dispatchers.IO) {
            val state = AuthManager.authState.value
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
                val json = response.body?.string() ?: throw Exception("空响应")
                if (!response.isSuccessful) {
                    throw Exception(ApiErrorParser.parse(json).message ?: "加载风格失败(${response.code})")
                }
                Result.success(gson.fromJson(json, BootstrapResponse::class.java))
            } catch (e: Exception) {
                Log.e("AiDrawingManager", "fetchBootstrap failed", e)
                AppLogger.error(AppLogger.defaultTag, "加载AI绘画风格失败", e)
                Result.failure(e)
            }
        }

    /**
     * `taskId` is placed into the path as given, with no encoding, so it has to be a path-safe
     * value.
     */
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
     * `page` and `pageSize` go into the query string unchanged; no range check is done here.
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

    /**
     * A plain authorized GET that goes through `getJson` and therefore `requestJson`.
     */
    suspend fun fetchCommunityWork(workId: Long): Result<CommunityWorkResponse> = getJson(
        path = "/api/v1/ai-drawing/community/works/$workId",
        fallbackMessage = "加载社区作品详情失败",
        responseClass = CommunityWorkResponse::class.java
    )

    /**
     * All-or-nothing: the first unreadable or oversized image fails the whole list. Five URIs fail
     * before anything is decoded, and an empty list succeeds with an empty list.
     */
    suspend fun imageUrisToReferenceUrls(
        uris: List<Uri>,
        context: Context
    ): Result<List<String>> = withContext(Dispatchers.IO) {
        try {
            // The count limit is checked first so no image is decoded when there are too many.
            if (uris.size > 4) {
                throw Exception("最多只能添加 4 张垫图，请减少数量后重试")
            }
            Result.success(
                uris.mapIndexed { index, uri ->
                    val imageBytes = compressImage(context, uri)
                        ?: throw Exception("无法读取第 ${index + 1} 张垫图")
                    // The limit is 4 * 1024 * 1024 = 4,194,304 bytes of JPEG, measured before
                    // base64 encoding, which enlarges it by about a third.
                    if (imageBytes.size > 4 * 1024 * 1024) {
                        throw Exception("第 ${index + 1} 张垫图压缩后仍过大，请换用较小图片")
                    }
                    // The index is only used for the debug log line.
                    imageBytesToReferenceUrl(index, imageBytes)
                }
            )
        } catch (e: Exception) {
            Log.e("AiDrawingManager", "imageUrisToReferenceUrls failed", e)
            AppLogger.error(AppLogger.defaultTag, "AI绘画垫图读取失败", e)
            Result.failure(e)
        }
    }

    /**
     * The request object is serialized here and posted through `requestJson`.
     */
    suspend fun publishCommunityWork(request: CommunityPublishRequest): Result<CommunityWorkResponse> = requestJson(
        "/api/v1/ai-drawing/community/publish", "POST", gson.toJson(request), "发布到社区失败", CommunityWorkResponse::class.java
    )

    /**
     * Posts with a null body, which `requestJson` sends as "{}".
     */
    suspend fun recordCommunityImitate(workId: Long): Result<CommunityWorkResponse> = requestJson(
        "/api/v1/ai-drawing/community/works/$workId/imitate", "POST", null, "记录做同款失败", CommunityWorkResponse::class.java
    )

    /**
     * The code is trimmed before sending, so " ABC " is redeemed as "ABC".
     */
    suspend fun redeemPointCode(code: String): Result<PointCodeRedeemResponse> = requestJson(
        "/api/v1/ai-drawing/points/redeem-code", "POST", gson.toJson(PointCodeRedeemRequest(code.trim())),
        "兑换失败", PointCodeRedeemResponse::class.java
    )

    /**
     * Shorthand for a GET with no body.
     */
    private suspend fun <T> getJson(path: String, fallbackMessage: String, responseClass: Class<T>): Result<T> =
        requestJson(path, "GET", null, fallbackMessage, responseClass)

    /** 统一带登录 JSON 请求 */
    private suspend fun <T> requestJson(
        path: String,
        method: String,
        bodyJson: String?,
        errorPrefix: String,
        responseClass: Class<T>,
    ): Result<T> = withContext(Dispatchers.IO) {
        // As in the other calls, the token is read once and used for both the check and the
        // header.
        val authState = AuthManager.authState.value
        // If not logged in or the token is null, a failure is returned and nothing is sent.
        if (!authState.isLoggedIn || authState.accessToken == null) {
            return@withContext Result.failure(Exception("请先登录"))
        }
        try {
            val requestBuilder = Request.Builder().url("${AuthManager.baseUrl}$path")
                .addHeader("Authorization", "Bearer ${authState.accessToken}")

            // Only "POST" and "DELETE" are matched; any other string, "GET" included, becomes a
            // GET. A POST with a null body sends "{}".
            when (method) {
                "POST" -> requestBuilder.post(
                    (bodyJson ?: "{}").toRequestBody("application/json".toMediaType())
                )

                "DELETE" -> requestBuilder.delete()
                else -> requestBuilder.get()
            }

            val response = client.newCall(requestBuilder.build()).execute()
            // Read before the success check so that error bodies can be parsed for a message.
            val bodyStr = response.body?.string() ?: throw Exception("空响应")

            // Without a parsed message the text is the prefix plus the code, e.g. "兑换失败(400)".
            if (!response.isSuccessful) {
                throw Exception(
                    ApiErrorParser.parse(bodyStr).message
                        ?: "$errorPrefix(${response.code})"
                )
            }
            Result.success(gson.fromJson(bodyStr, responseClass))
        } catch (e: Exception) {
            // `errorPrefix` doubles as the log message; this path logs through `AppLogger.log`
            // with `logTag`.
            Log.e("AiDrawingManager", errorPrefix, e)
            AppLogger.log(AppLogger.logTag, errorPrefix, e)
            Result.failure(e)
        }
    }

    /** Decodes the image, scales its longer side down to [REFERENCE_MAX_SIDE] and encodes it as JPEG; null if unreadable. */
    private fun compressImage(context: Context, uri: Uri): ByteArray? {
        // A null stream or a bitmap that fails to decode gives null; an exception from
        // `openInputStream` propagates to the caller's catch.
        val source = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
        // Capped at 1 so small images are never enlarged; 1000x800 gives 2048/1000 = 2.048,
        // clamped to 1, so the image stays unchanged.
        val scale = minOf(1f, REFERENCE_MAX_SIDE.toFloat() / maxOf(source.width, source.height))
        val bitmap = if (scale < 1f) {
            // The sizes are truncated by `toInt()`, and the `true` flag asks for filtered scaling.
            Bitmap.createScaledBitmap(source, (source.width * scale).toInt(), (source.height * scale).toInt(), true)
        } else source
        return ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            out.toByteArray()
        }
    }

    /** The reference image travels inline in the task request, as a JPEG data URL. */
    private fun imageBytesToReferenceUrl(index: Int, bytes: ByteArray): String {
        Log.d(TAG, "reference image ${index + 1}: ${bytes.size} bytes")
        // `NO_WRAP` keeps the base64 on one line, since a line break inside a data URL would
        // corrupt it.
        return "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    // 社区作品响应
    // id, title, category_key and author_id have no defaults; both allow_ flags default to true.
    data class CommunityWorkResponse(
        val id: Long,
        val title: String,
        val description: String = "",
        val category_key: String,
        val category_name: String = "",
        val tags: List<String> = emptyList(),
        val cover_url: String = "",
        val image_urls: List<String> = emptyList(),
        val reference_image_urls: List<String> = emptyList(),
        val prompt: String = "",
        val final_prompt: String = "",
        val style_key: String? = null,
        val style_name: String = "",
        val size: String = "",
        val quality: String = "",
        val reference_image_count: Int = 0,
        val allow_prompt_copy: Boolean = true,
        val allow_image_reference: Boolean = true,
        val author_id: Long,
        val author_name: String = "",
        val author_avatar_url: String = "",
        val like_count: Int = 0,
        val favorite_count: Int = 0,
        val imitate_count: Int = 0,
        val view_count: Int = 0,
        val is_liked: Boolean = false,
        val is_favorited: Boolean = false,
        val created_at: String? = null
    )

    /**
     * Integer pricing values with built-in defaults of base 10 and multipliers 1, 1 and 2;
     * `resolution_costs` maps a resolution string to a cost and may be null.
     */
    data class PricingResponse(
        val base_cost: Int = 10,
        val low_multiplier: Int = 1,
        val medium_multiplier: Int = 1,
        val high_multiplier: Int = 2,
        val reference_image_extra_cost: Int = 0,
        val resolution_costs: Map<String, Int>? = null,
    )

    /**
     * A prompt template entry; `style_id` is nullable, and `tags` is a single string rather than a
     * list.
     */
    data class PromptTemplateItem(
        val id: Long,
        val style_id: Long?,
        val title: String,
        val prompt: String,
        val negative_prompt: String = "",
        val preview_url: String = "",
        val tags: String = "",
    )

    /**
     * Body for `redeemPointCode`; its one field holds the trimmed code.
     */
    data class PointCodeRedeemRequest(
        val point_code: String,
    )

    /**
     * Result of a redemption, including the amount credited and the balance afterwards.
     */
    data class PointCodeRedeemResponse(
        val success: Boolean,
        val points_amount: Int,
        val balance_after: Int,
        val redeemed_at: String,
        val message: String,
    )

    /**
     * One example image for a style, with the prompt and size it was made with.
     */
    data class StyleExampleImage(
        val url: String = "",
        val prompt: String = "",
        val size: String = ""
    )

    /**
     * A style entry; only `id`, `style_key` and `name` lack defaults, and the category fields fall
     * back to "general"/"通用".
     */
    data class StyleItem(
        val id: Long,
        val style_key: String,
        val category_key: String = "general",
        val category_name: String = "通用",
        val category_path: String = "通用",
        val name: String,
        val description: String = "",
        val cover_url: String = "",
        val default_prompt: String = "",
        val prompt_template: String = "",
        val negative_prompt: String = "",
        val example_images: List<StyleExampleImage> = emptyList(),
        val example_keywords: String = "",
        val category_sort_order: Int = 0,
        val sort_order: Int = 0
    )

    /**
     * Describes a file to upload by name, MIME type (JPEG by default) and size in bytes.
     */
    data class ReferenceUploadPolicyRequest(
        val file_name: String,
        val mime_type: String = "image/jpeg",
        val file_size: Int
    )

    /**
     * Upload target returned for a reference file: provider, bucket, upload URL and token, object
     * key, lifetime in seconds and the resulting file URL.
     */
    data class ReferenceUploadPolicyResponse(
        val provider: String,
        val bucket: String,
        val upload_url: String,
        val upload_token: String,
        val object_key: String,
        val expire_seconds: Int,
        val file_url: String
    )
}
