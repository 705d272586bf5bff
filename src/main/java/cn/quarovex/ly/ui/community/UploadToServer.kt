/*
 * Uploads a file to the app's own community upload endpoint as a multipart form tagged with its
 * asset type, and parses the JSON reply into an AssetDraft. Network errors, error statuses and
 * parse errors are all logged and returned as Result.failure.
 */
package cn.quarovex.ly.ui.community

import android.util.Log
import cn.quarovex.ly.util.AppLogger
import cn.quarovex.ly.util.AuthManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private suspend fun uploadToServer(
    assetType: String,
    fileName: String,
    bytes: ByteArray,
    mimeType: String
): Result<CommunityApi.AssetDraft> {
    return withContext(Dispatchers.IO) {
        try {
            val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("asset_type", assetType)
                .addFormDataPart("file", fileName, bytes.toRequestBody(mimeType.toMediaType()))
                .build()

            val reqBuilder = Request.Builder().url(CommunityApi.buildUrl("/community/upload/file"))
                .post(multipart)
            // Without an access token the request is still sent, just with no Authorization
            // header.
            AuthManager.authState.value.accessToken?.let { token ->
                reqBuilder.addHeader("Authorization", "Bearer $token")
            }

            val response = CommunityApi.client.newCall(reqBuilder.build()).execute()
            // The body is read before the status check, and a missing body becomes an empty
            // string.
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw Exception("上传失败，请稍后重试")
            }
            // A malformed reply makes Gson throw here, and the catch below turns that into a
            // failure too.
            Result.success(CommunityApi.gson.fromJson(raw, CommunityApi.AssetDraft::class.java))
        } catch (e: Exception) {
            Log.w("CommunityApi", "local upload failed: ${e.message}")
            AppLogger.logError(AppLogger.tag, "社区本地上传失败", e)
            Result.failure(e)
        }
    }
}
