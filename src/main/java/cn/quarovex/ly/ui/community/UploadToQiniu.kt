/*
 * Posts file bytes as a multipart form to the upload URL named by an upload policy, on the IO
 * dispatcher, and reports the outcome as a Result instead of throwing.
 */
package cn.quarovex.ly.ui.community

import android.util.Log
import cn.quarovex.ly.util.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private suspend fun uploadToQiniu(
    policy: CommunityApi.UploadPolicy,
    bytes: ByteArray,
    mimeType: String
): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            // Besides the file part, the form sends the policy's token and object key; the file
            // part takes the policy's file name and is typed by mimeType.
            val multipart = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                addFormDataPart("token", policy.token)
                addFormDataPart("key", policy.object_key)
                addFormDataPart(
                    "file",
                    policy.file_name,
                    bytes.toRequestBody(mimeType.toMediaType())
                )
            }.build()
            val request = Request.Builder()
                .url(policy.upload_url)
                .post(multipart)
                .build()
            // execute() blocks the thread, which is why the call runs inside
            // withContext(Dispatchers.IO).
            val response = CommunityApi.client.newCall(request).execute()
            // Drain the body; its content is not needed
            response.body?.string()
            // A non-2xx status becomes an exception, so it takes the same logging and failure path
            // as a network error.
            if (!response.isSuccessful) {
                throw Exception("上传失败，请稍后重试")
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Log.w("CommunityApi", "qiniu upload failed: ${e.message}")
            AppLogger.logError(AppLogger.tag, "社区素材上传失败", e)
            Result.failure(e)
        }
    }
}
