package cn.quarovex.ly.util

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** An error body of the backend: `{"detail": "..."}`, `{"detail": {"code", "message"}}` or `{"message": "..."}`. */
data class ApiError(val code: String? = null, val message: String? = null, val detail: String? = null)

object ApiErrorParser {
    /** The code the backend gives when this device's session was ended elsewhere. */
    const val DEVICE_SESSION_FORCED_LOGOUT = "DEVICE_SESSION_FORCED_LOGOUT"

    /** Never throws: a body that is not such JSON gives an empty [ApiError]. */
    fun parse(body: String?): ApiError {
        val root = runCatching { JsonParser.parseString(body.orEmpty()) }.getOrNull()
            ?.takeIf { it.isJsonObject }?.asJsonObject ?: return ApiError()
        val detail = root.get("detail")
        return when {
            detail != null && detail.isJsonObject -> {
                val obj: JsonObject = detail.asJsonObject
                val message = obj.text("message")
                ApiError(obj.text("code"), message, message)
            }
            detail != null && detail.isJsonPrimitive -> ApiError(root.text("code"), detail.asString, detail.asString)
            else -> ApiError(root.text("code"), root.text("message"), null)
        }
    }

    fun isDeviceSessionForcedLogout(code: String?): Boolean = code == DEVICE_SESSION_FORCED_LOGOUT

    private fun JsonObject.text(name: String): String? =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
}

fun parseApiError(body: String?): ApiError = ApiErrorParser.parse(body)
