/*
 * Receives the WeChat sign-in result, turns it into one string for the callback in
 * AuthManager.wxAuthCallback, and closes itself. onCreate and onNewIntent pass the current intent
 * to the API from AuthManager.getWxApi(), with this activity as the handler, which leads to onReq
 * or onResp. Every path through those ends in finish().
 */
package cn.alvilio.tiaozhan.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.quarovex.ly.util.AuthManager;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * 微信登录授权回调：把授权结果交给等待中的回调后关闭页面。
 */
public final class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthManager.getWxApi().handleIntent(getIntent(), this);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so a later getIntent() sees this delivery rather than the one
        // the activity was created with.
        setIntent(intent);
        AuthManager.getWxApi().handleIntent(intent, this);
    }

    @Override
    public final void onReq(BaseReq req) {
        finish();
    }

    @Override
    public final void onResp(BaseResp resp) {
        // A null response still uses up the pending callback: it receives "__error__:" plus a
        // message and is then cleared.
        if (resp == null) {
            Function1<? super String, Unit> cb = AuthManager.wxAuthCallback;
            if (cb != null) cb.invoke("__error__:微信授权响应为空");
            AuthManager.wxAuthCallback = null;
            finish();
            return;
        }

        // Responses that are not sign-in results are logged and closed without touching
        // wxAuthCallback, so a pending callback stays set.
        if (resp.getType() != ConstantsAPI.COMMAND_SENDAUTH) {
            Log.w("WXEntryActivity", "Unhandled resp type=" + resp.getType());
            finish();
            return;
        }

        SendAuth.Resp r = (SendAuth.Resp) resp;
        int errCode = r.errCode;
        String code = r.code;

        // Each outcome maps to one string: the code itself on success, "__cancel__" when the user
        // cancels, or "__error__:" with a reason otherwise. For example, ERR_OK with an empty code
        // yields the no-credential error, not the code.
        switch (errCode) {
            case BaseResp.ErrCode.ERR_OK:
                if (code == null || code.isEmpty()) {
                    Function1<? super String, Unit> cb = AuthManager.wxAuthCallback;
                    if (cb != null) cb.invoke("__error__:微信授权未返回凭据");
                } else {
                    Function1<? super String, Unit> cb = AuthManager.wxAuthCallback;
                    if (cb != null) cb.invoke(code);
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL: {
                Function1<? super String, Unit> cb = AuthManager.wxAuthCallback;
                if (cb != null) cb.invoke("__cancel__");
                break;
            }
            case BaseResp.ErrCode.ERR_AUTH_DENIED: {
                Function1<? super String, Unit> cb = AuthManager.wxAuthCallback;
                if (cb != null) cb.invoke("__error__:微信授权被拒绝");
                break;
            }
            default: {
                Function1<? super String, Unit> cb = AuthManager.wxAuthCallback;
                if (cb != null) cb.invoke("__error__:微信授权失败");
                break;
            }
        }

        // Cleared only after the invocation above, so the stored callback receives each sign-in
        // response at most once.
        AuthManager.wxAuthCallback = null;
        finish();
    }
}
