/*
 * Holds the community backend's data shapes and the one request helper that reaches them. Gson
 * maps JSON to the data classes, whose defaults fill in any missing keys. A request goes through
 * call: it reads the current access token, builds the URL from AuthManager.baseUrl, sends GET,
 * DELETE or a JSON body through the shared OkHttp client on the IO dispatcher, and hands the
 * response text to the caller's parser. A non-2xx status, a network error or a parser exception
 * becomes Result.failure, and each failure is also logged and recorded in ErrorLog.
 */
package cn.quarovex.ly.ui.community

import android.util.Log
import cn.quarovex.ly.util.AuthManager
import cn.quarovex.ly.util.ErrorLog
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 社区模块数据结构:文件资产与作者信息。
 */
object CommunityApi {

    /**
     * A single Gson and a single OkHttpClient are shared by every call, so all requests use one
     * connection pool and one serializer setup.
     */
    val gson = Gson()
    val client = OkHttpClient()
    /**
     * Only requests other than GET and DELETE carry a body, and that body is always sent with this
     * JSON media type.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /** The community endpoints live under the backend's /api/v1. */
    fun buildUrl(path: String): String = AuthManager.baseUrl + "/api/v1" + path

    // 文件资产
    data class AssetItem(
        val id: Long = 0,
        val asset_type: String = "attachment",
        val file_name: String = "",
        val file_url: String = "",
        val thumb_url: String = "",
        val mime_type: String = "",
        val file_size: Long = 0L,
        val width: Int? = null,
        val height: Int? = null,
        val download_count: Int = 0
    ) {
        /**
         * Three asset_type values count as images; any other value, including the default
         * "attachment", does not.
         */
        val isImage get() = asset_type == "image" || asset_type == "emoji" || asset_type == "psd_preview"
        /**
         * Uses 1024-based units. A file_size of 0 or less gives an empty string. Below 1,048,576
         * bytes it shows whole KB, so 524288 bytes gives "512 KB". From there on it shows MB with
         * one decimal, so 3145728 bytes gives k = 3072, which prints as "3.0 MB".
         */
        fun sizeText(): String {
            val k = file_size / 1024.0
            return if (file_size <= 0) "" else {
                // String.format uses the default locale, so the decimal separator can differ
                // between devices.
                if (k < 1024) String.format("%.0f KB", k) else String.format("%.1f MB", k / 1024.0)
            }
        }
    }
    /**
     * Unlike AssetItem, this has no id but adds sort_order. Its first three fields have no
     * defaults, so they must always be given.
     */
    data class AssetInput(
        val asset_type: String,
        val file_name: String,
        val file_url: String,
        val thumb_url: String = "",
        val mime_type: String = "",
        val file_size: Long = 0L,
        val sort_order: Int = 0
    )
    /** 待提交的文件资产;toPayload 不含 object_key。 */
    data class AssetDraft(
        val asset_type: String,
        val file_name: String,
        val file_url: String,
        val thumb_url: String = "",
        val mime_type: String = "",
        val file_size: Long = 0L,
        val object_key: String = ""
    ) {
        /**
         * The map keys are written exactly as the field names, so Gson serializes this map to the
         * same JSON keys as the data class would.
         */
        fun toPayload(): Map<String, Any?> = mapOf(
            "asset_type" to asset_type, "file_name" to file_name, "file_url" to file_url,
            "thumb_url" to thumb_url, "mime_type" to mime_type, "file_size" to file_size
        )
    }

    /**
     * Embedded in posts and comments. Every field has a default, so if the author object is
     * missing, Gson leaves zero and empty strings.
     */
    data class AuthorInfo(val user_id: Long = 0, val nickname: String = "", val avatar_url: String = "")
    /**
     * Forms a tree through children, which holds nodes of the same type. parent_id defaults to
     * null and level defaults to 1.
     */
    data class CategoryNode(
        val id: Long = 0, val parent_id: Long? = null, val name: String = "",
        val slug: String = "", val icon: String = "", val level: Int = 1,
        val post_count: Int = 0,
        val children: List<CategoryNode> = emptyList(),
    )

    /**
     * A flat reference to a category, used by posts in place of the full CategoryNode tree.
     */
    data class CategoryBrief(val id: Long = 0, val name: String = "", val path: String = "")

    /**
     * Comments can nest through replies, which holds further CommentItem values; root_id and
     * parent_id stay null unless the server sends them.
     */
    data class CommentItem(
        val id: Long = 0, val post_id: Long = 0, val root_id: Long? = null,
        val parent_id: Long? = null, val reply_to_nickname: String = "",
        val content: String = "", val author: AuthorInfo = AuthorInfo(),
        val like_count: Int = 0, val liked: Boolean = false,
        val is_accepted: Boolean = false, val status: String = "published",
        val created_at: String? = null,
        val replies: List<CommentItem> = emptyList(),
        val reply_count: Int = 0, val post_title: String = "",
    )

    /** 帖子摘要
     *
     * Every PostBrief property has a default, so Kotlin also emits a no-argument
     * constructor; a bare PostBrief() yields empty strings, zeros and false, while content_type,
     * post_kind, card_style and channel have fixed values and published_at alone is null.
     */
    data class PostBrief(
        val id: Long = 0L,
        val title: String = "",
        val summary: String = "",
        val cover_url: String = "",
        val content_type: String = "markdown",
        val post_kind: String = "article",
        val card_style: String = "plain",
        val category: CategoryBrief = CategoryBrief(),
        val author: AuthorInfo = AuthorInfo(),
        val tag_names: List<String> = emptyList(),
        val like_count: Int = 0,
        val favorite_count: Int = 0,
        val comment_count: Int = 0,
        val view_count: Int = 0,
        val asset_count: Int = 0,
        val is_pinned: Boolean = false,
        val is_featured: Boolean = false,
        val channel: String = "user",
        val is_promoted: Boolean = false,
        val liked: Boolean = false,
        val favorited: Boolean = false,
        val status: String = "",
        val published_at: String? = null,
        /**
         * 审核驳回原因。
         */
        val reject_reason: String = "",
        /**
         * 自动审核备注。
         */
        val auto_review_note: String = "",
        /**
         * AI 审核结论标签。
         */
        val ai_verdict: String = "",
        /**
         * 稿件累计申诉次数。
         */
        val appeal_count: Int = 0,
        /**
         * 是否允许作者发起申诉。
         */
        val can_appeal: Boolean = false,
    )

    /**
     * Carries everything in the brief plus the body as both content_html and content_raw. Assets
     * come as one full list and also as separate images and attachments lists.
     */
    data class PostDetail(
        val id: Long = 0,
        val title: String = "",
        val summary: String = "",
        val cover_url: String = "",
        val content_html: String = "",
        val content_raw: String = "",
        val content_type: String = "markdown",
        val post_kind: String = "article",
        val card_style: String = "plain",
        val category: CategoryBrief = CategoryBrief(),
        val author: AuthorInfo = AuthorInfo(),
        val tag_names: List<String> = emptyList(),
        val like_count: Int = 0,
        val favorite_count: Int = 0,
        val comment_count: Int = 0,
        val view_count: Int = 0,
        val liked: Boolean = false,
        val favorited: Boolean = false,
        val status: String = "",
        val allow_comment: Boolean = true,
        val reject_reason: String = "",
        val auto_review_note: String = "",
        val ai_verdict: String = "",
        val ai_reason: String = "",
        val appeal_count: Int = 0,
        val can_appeal: Boolean = false,
        val is_author: Boolean = false,
        val capabilities: List<String> = emptyList(),
        val assets: List<AssetItem> = emptyList(),
        val images: List<AssetItem> = emptyList(),
        val attachments: List<AssetItem> = emptyList(),
        val published_at: String? = null
    )

    /**
     * Its defaults apply when the server leaves keys out, for example a 10 MB image limit, a 50 MB
     * attachment limit, and compression at quality 85 with a longest side of 1920.
     */
    data class UploadConfig(
        val provider: String = "unconfigured",
        val ready: Boolean = false,
        val target: String = "cdn",
        val upload_url: String = "/community/upload/file",
        val image_max_mb: Int = 10,
        val attachment_max_mb: Int = 50,
        val attachment_max_count: Int = 5,
        val post_max_images: Int = 20,
        val compress: Boolean = true,
        val quality: Int = 85,
        val max_side: Int = 1920,
        val image_ext: List<String> = emptyList(),
        val attachment_ext: List<String> = emptyList(),
    )

    // ===== 提交结果 =====
    data class SubmitResult(
        val id: Long = 0,
        val status: String = "",
        val message: String = "",
        val reject_reason: String = "",
        val auto_review_note: String = "",
        val ai_verdict: String = "",
        val ai_reason: String = "",
        val appeal_count: Int = 0,
    )

    // ===== 资料更新结果 =====
    data class ProfileUpdateResult(
        val id: Long = 0,
        val account: String = "",
        val nickname: String = "",
        val avatar_url: String? = null,
    )

    /**
     * Generic envelope for paged lists. With Gson, the parser must pass the full generic type;
     * otherwise items are not built as T.
     */
    data class PageResponse<T>(
        val items: List<T> = emptyList(),
        val total: Int = 0,
        val page: Int = 1,
        val page_size: Int = 20,
        val has_more: Boolean = false
    )

    data class UserProfile(
        val user_id: Long = 0L,
        val nickname: String = "",
        val avatar_url: String = "",
        val post_count: Int = 0,
        val liked_count: Int = 0,
        val follower_count: Int = 0,
    )

    /**
     * Describes one upload target: where to send the file, the token to use, the object_key it
     * will be stored under and its resulting file_url. expire_seconds defaults to 3600.
     */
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
        // The token is read once, so the login check and the Authorization header always see the
        // same value.
        val accessToken = AuthManager.authState.value.accessToken
        // When requireLogin is false, a call with no token still goes out, just without a header.
        if (requireLogin && accessToken == null) {
            // Fails before any network work, so nothing is logged or recorded in ErrorLog for this
            // case.
            return@withContext Result.failure(Exception("\u8bf7\u5148\u767b\u5f55"))
        }
        try {
            // path is appended as is, so it needs a leading slash. For example, "/community/posts"
            // becomes baseUrl + "/api/v1/community/posts".
            val builder = Request.Builder().url(buildUrl(path))
            if (accessToken != null) {
                builder.addHeader("Authorization", "Bearer $accessToken")
            }
            when (method) {
                "GET" -> builder.get()
                "DELETE" -> builder.delete()
                else -> {
                    // A null payload is sent as "{}" rather than with an empty body.
                    val json = gson.toJson(payload ?: emptyMap<String, Any>())
                    val body = json.toRequestBody(jsonMediaType)
                    // The method string is passed to OkHttp unchanged, so methods such as POST,
                    // PUT or PATCH all get the JSON body.
                    builder.method(method, body)
                }
            }
            // execute blocks the thread, which is why the whole call runs inside
            // withContext(Dispatchers.IO).
            val response = client.newCall(builder.build()).execute()
            // A response without a body is treated as empty text, both for error parsing and for
            // the parser.
            val text = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                // This fallback message includes the HTTP status code, for example 404.
                val fallback = "\u8bf7\u6c42\u5931\u8d25(" + response.code + ")"
                val message = runCatching {
                    // Empty text makes fromJson return null, and the !! then throws. A JSON array
                    // or plain text throws too. In all these cases runCatching falls back to the
                    // message above.
                    val map = gson.fromJson(text, Map::class.java)!!
                    // Only a string "detail" is used; a detail that is an object or a list also
                    // falls back.
                    map["detail"] as? String ?: fallback
                }.getOrDefault(fallback)
                throw Exception(message)
            }
            // An exception thrown by the parser is caught below as well, so bad JSON in a 2xx
            // response also becomes a failure.
            Result.success(parser(text))
        } catch (e: Exception) {
            Log.w("CommunityApi", "$method $path failed: ${e.message}")
            // Each failure is recorded in ErrorLog's community log with the request path and the
            // exception.
            ErrorLog.record(ErrorLog.community, "\u793e\u533a\u63a5\u53e3\u5931\u8d25: " + path, e)
            Result.failure(e)
        }
    }
}
