/*
 * Receives the WeChat SDK's callbacks for this app and turns a login authorization response into
 * one string for AuthManager's one-shot wxAuthCallback: the code on success, "__cancel__" when the
 * user cancels, or an "__error__:" prefixed message otherwise. The SDK routes the launching or new
 * intent to onReq or onResp, and both end by finishing the activity.
 */
package cn.quarovex.ly.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import cn.quarovex.ly.util.AuthManager
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信 SDK 回调入口（必须在 wxapi 包路径下，包名为 {appPackage}.wxapi.WXEntryActivity）
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    /**
     * 将启动 Intent 交给微信 SDK，由其分发到 onReq/onResp。
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AuthManager.getWxApi().handleIntent(getIntent(), this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent() calls return this newest intent
        // rather than the original launch intent.
        setIntent(intent)
        AuthManager.getWxApi().handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        if (resp == null) {
            AuthManager.wxAuthCallback?.invoke("__error__:微信授权响应为空")
            // The callback is cleared after one call so a later response cannot reach the same
            // caller again.
            AuthManager.wxAuthCallback = null
            finish()
            return
        }

        if (resp.type == ConstantsAPI.COMMAND_SENDAUTH) {
            // The cast relies on the type check above, since send-auth responses arrive as
            // SendAuth.Resp.
            val authResp = resp as SendAuth.Resp
            val errCode = authResp.errCode
            val code = authResp.code

            when (errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    // A success result with a null or empty code is still reported as an error, so
                    // the callback never receives an empty credential.
                    if (code.isNullOrEmpty()) {
                        AuthManager.wxAuthCallback?.invoke("__error__:微信授权未返回凭据")
                    } else {
                        AuthManager.wxAuthCallback?.invoke(code)
                    }
                }

                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    AuthManager.wxAuthCallback?.invoke("__cancel__")
                }

                BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                    AuthManager.wxAuthCallback?.invoke("__error__:微信授权被拒绝")
                }

                else -> {
                    AuthManager.wxAuthCallback?.invoke("__error__:微信授权失败")
                }
            }
            // Only auth responses clear the callback; other response types leave it in place for a
            // pending login.
            AuthManager.wxAuthCallback = null
        } else {
            Log.w(TAG, "Unhandled resp type=" + resp.type)
        }
        finish()
    }

    companion object {
        private const val TAG = "WXEntryActivity"
    }
}
