/*
 * Wraps the points-mall V1 HTTP endpoints as suspend functions that each return a Result. Every
 * public method builds a path and hands it to the private call helper. That helper reads the
 * access token from AuthManager, sends the request on the IO dispatcher with a Bearer header,
 * turns non-2xx replies into failures and passes the body text to a Gson parser. The data classes
 * mirror the server's snake_case JSON, so their property names must stay as they are for Gson to
 * bind them.
 */
package cn.quarovex.ly.ui.mall

import android.util.Log
import cn.quarovex.ly.util.AppLogger
import cn.quarovex.ly.util.AuthManager
import cn.quarovex.ly.util.parseApiError
import com.google.gson.Gson
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 积分商城接口（V1）。
 */
object MallApi {

    // ---- 数据模型 ----

    data class Product(
        val id: Long = 0,
        val title: String = "",
        val subtitle: String? = null,
        val product_type: String = "content",
        val points_cost: Int = 0,
        val stock: Int = 0,
        val per_user_limit: Int = 0,
        val cover_url: String? = null,
        val gallery_urls: List<String>? = null,
        val content_summary: String? = null,
        val license_days: Int? = null,
        val status: String = "",
        val sales_count: Int = 0,
        val sort_order: Int = 0,
        val is_entitled: Boolean = false,
        val my_redemption_count: Int = 0,
        val can_redeem: Boolean = false,
        val block_reason: String? = null
    )

    /**
     * One file listed in a product detail; can_download comes from the server and is not checked
     * before prepareDownload.
     */
    data class Attachment(
        val id: Long = 0,
        val file_name: String = "",
        val mime_type: String = "",
        val file_size: Long = 0,
        val download_count: Int = 0,
        val sort_order: Int = 0,
        val can_download: Boolean = false
    )

    /**
     * Every parameter has a default, so Kotlin emits a no-arg constructor and Gson keeps these
     * defaults for fields the JSON omits.
     */
    data class ProductDetail(
        val id: Long = 0,
        val title: String = "",
        val subtitle: String? = null,
        val product_type: String = "content",
        val points_cost: Int = 0,
        val stock: Int = 0,
        val per_user_limit: Int = 0,
        val cover_url: String? = null,
        val gallery_urls: List<String>? = null,
        val content_summary: String? = null,
        val license_days: Int? = null,
        val status: String = "",
        val sales_count: Int = 0,
        val is_entitled: Boolean = false,
        val my_redemption_count: Int = 0,
        val can_redeem: Boolean = false,
        val block_reason: String? = null,
        val content_html: String? = null,
        val content_visible: Boolean = false,
        val redeem_notice: String? = null,
        val attachments: List<Attachment>? = null
    )

    /**
     * Page envelope for fetchProducts; items stays null when the JSON lacks it.
     */
    data class ProductPage(
        val items: List<Product>? = null,
        val total: Int = 0,
        val page: Int = 1,
        val page_size: Int = 20
    )

    /**
     * license_days is a non-null Int here, unlike on products, so an absent value reads as 0.
     */
    data class Order(
        val id: Long = 0,
        val order_no: String = "",
        val product_id: Long = 0,
        val product_title: String = "",
        val product_type: String = "content",
        val points_cost: Int = 0,
        val license_days: Int = 0,
        val status: String = "",
        val license_expires_at: String? = null,
        val activation_code: String? = null,
        val activation_code_status: String? = null,
        val created_at: String? = null
    )

    /**
     * A 2xx reply is returned as a successful Result even when success is false, so the caller has
     * to check this field.
     */
    data class RedeemResult(
        val success: Boolean = false,
        val order: Order? = null,
        val message: String = ""
    )

    data class OrderPage(
        val items: List<Order>? = null,
        val total: Int = 0,
        val page: Int = 1,
        val page_size: Int = 20
    )

    /**
     * Returned by prepareDownload; file_url is where the file is fetched from, and no download
     * happens in this object.
     */
    data class DownloadInfo(
        val id: Long = 0,
        val file_name: String = "",
        val file_url: String = "",
        val mime_type: String = "",
        val file_size: Long = 0
    )

    /**
     * Shared across every call: one Gson, the JSON media type for request bodies and one reused
     * OkHttpClient.
     */
    private val gson = Gson()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    private val client = OkHttpClient()

    /**
     * 以当前登录令牌请求商城接口；非成功状态时取服务端错误信息（或 detail 字段）作为失败原因。
     */
    private suspend fun <T> call(
        path: String,
        method: String,
        payload: Any?,
        parser: (String) -> T
    ): Result<T> = withContext(Dispatchers.IO) {
        // Without a token the call fails at once, before any request is sent and without logging.
        val accessToken = AuthManager.authState.value.accessToken
            ?: return@withContext Result.failure(Exception("请先登录"))
        try {
            val builder = Request.Builder()
                .url(AuthManager.baseUrl + "/api/v1" + path)
                .addHeader("Authorization", "Bearer $accessToken")
            // GET carries no body; any other method sends payload as JSON, and a null payload is
            // sent as an empty object.
            if (method == "GET") {
                builder.get()
            } else {
                val body = gson.toJson(payload ?: emptyMap<String, Any>()).toRequestBody(jsonMediaType)
                builder.method(method, body)
            }
            // execute() blocks, which is why the whole helper runs inside
            // withContext(Dispatchers.IO).
            val response = client.newCall(builder.build()).execute()
            // A missing body becomes an empty string, so error parsing below always gets a string.
            val text = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                val fallback = "请求失败(${response.code})"
                // The error text is taken in order: parseApiError's message, then a string detail
                // field, then the fallback. Example: a 500 with an empty body makes fromJson
                // return null, !! throws inside runCatching, and the message is 请求失败(500).
                val message = parseApiError(text).message ?: runCatching {
                    gson.fromJson(text, Map::class.java)!!["detail"] as? String ?: fallback
                }.getOrDefault(fallback)
                throw Exception(message)
            }
            // Parser exceptions such as malformed JSON land in the catch below, so they also come
            // back as a failure.
            Result.success(parser(text))
        } catch (e: Exception) {
            // HTTP errors and exceptions are logged both to logcat and to AppLogger before being
            // wrapped.
            Log.w("MallApi", "$method $path failed: ${e.message}")
            AppLogger.error(AppLogger.API, "积分商城接口失败: $path", e)
            Result.failure(e)
        }
    }

    suspend fun fetchProducts(page: Int, pageSize: Int, productType: String?): Result<ProductPage> {
        // Only the product type is URL-encoded; null drops the filter. Example: page 2, size 20,
        // type null gives /mall/products?page=2&page_size=20.
        val typeQuery = if (productType != null) "&product_type=" + URLEncoder.encode(productType, "UTF-8") else ""
        return call("/mall/products?page=$page&page_size=$pageSize$typeQuery", "GET", null) {
            gson.fromJson(it, ProductPage::class.java)
        }
    }

    suspend fun fetchDetail(productId: Long): Result<ProductDetail> =
        call("/mall/products/$productId", "GET", null) {
            gson.fromJson(it, ProductDetail::class.java)
        }

    /**
     * The remark goes in a JSON object as the POST body.
     */
    suspend fun redeem(productId: Long, remark: String?): Result<RedeemResult> =
        call("/mall/products/$productId/redeem", "POST", mapOf("remark" to remark)) {
            gson.fromJson(it, RedeemResult::class.java)
        }

    /**
     * Same page and page_size query as products, without a type filter.
     */
    suspend fun fetchOrders(page: Int, pageSize: Int): Result<OrderPage> =
        call("/mall/orders?page=$page&page_size=$pageSize", "GET", null) {
            gson.fromJson(it, OrderPage::class.java)
        }

    suspend fun prepareDownload(attachmentId: Long): Result<DownloadInfo> =
        call("/mall/attachments/$attachmentId/download", "GET", null) {
            gson.fromJson(it, DownloadInfo::class.java)
        }
}
