package cn.quarovex.ly.util

import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError
import org.json.JSONObject

/**
 * Takes QQ's login answer (through MainActivity.onActivityResult) and hands it to
 * [AuthManager.loginCallback] as provider "qq" with its params, or as "__cancel__" /
 * "__error__:<reason>", like the WeChat callback.
 */
class LoginListener : IUiListener {
    override fun onComplete(response: Any?) {
        val json = response as? JSONObject
        val params = json?.keys()?.asSequence()?.associateWith { json.get(it) }.orEmpty()
        if (params["access_token"]?.toString().isNullOrEmpty()) {
            finish("__error__:QQ授权未返回凭据", emptyMap())
        } else {
            finish("qq", params)
        }
    }

    override fun onError(error: UiError?) = finish("__error__:${error?.errorMessage ?: "QQ授权失败"}", emptyMap())

    override fun onCancel() = finish("__cancel__", emptyMap())

    override fun onWarning(code: Int) = Unit

    private fun finish(provider: String, params: Map<String, Any>) {
        AuthManager.loginListener = null
        AuthManager.loginCallback?.invoke(provider, params)
        AuthManager.loginCallback = null
    }
}
