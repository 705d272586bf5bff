/*
 * Receives the WeChat payment result, hands its integer errCode to the callback held in
 * PayCallbackHolder.payCallback, then closes itself. Intents reach onReq or onResp the same way as
 * for sign-in, through AuthManager.getWxApi().
 */
package cn.alvilio.tiaozhan.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.quarovex.ly.ui.pay.PayCallbackHolder;
import cn.quarovex.ly.ui.pay.PayResultCallback;
import cn.quarovex.ly.util.AuthManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信支付回调：把支付结果码交给等待中的回调后关闭页面。
 */
public final class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthManager.getWxApi().handleIntent(getIntent(), this);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        AuthManager.getWxApi().handleIntent(intent, this);
    }

    @Override
    public final void onReq(BaseReq req) {
        finish();
    }

    @Override
    public final void onResp(BaseResp resp) {
        // A null response, or one whose type is not 5, is only logged; the pending pay callback is
        // neither invoked nor cleared.
        if (resp == null) {
            Log.w("WXPayEntryActivity", "onResp: resp is null");
            finish();
            return;
        }

        if (resp.getType() != 5) {
            Log.w("WXPayEntryActivity", "未处理的回调类型 type=" + resp.getType());
            finish();
            return;
        }

        int errCode = resp.errCode;
        // The holder is emptied before the callback runs, so the callback fires once, and anything
        // it stores in payCallback is kept.
        PayResultCallback cb = PayCallbackHolder.payCallback;
        PayCallbackHolder.payCallback = null;
        if (cb != null) cb.invoke(errCode);

        finish();
    }
}
