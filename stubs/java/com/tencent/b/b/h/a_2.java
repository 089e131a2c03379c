package com.tencent.b.b.h;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the WeChat SDK's API, under the name the app calls (stubs/). WeChat is a billing
 * service and is not rebuilt: a request sent to it is answered the way WeChat answers a pay
 * request, by starting the app's wxapi.WXPayEntryActivity with the response. The answer is unpaid
 * (errCode -2, cancelled); only a test's own call to setPayErrCode sets another code.
 */
public class a_2 {
    private static final String EXTRA_ERRCODE = "wx_resp_errcode";
    private static final String EXTRA_ERRSTR = "wx_resp_errstr";
    private static final String EXTRA_OPENID = "wx_resp_openid";
    private static final String EXTRA_REQ_TRANSACTION = "wx_req_transaction";
    private static final String EXTRA_REQ_OPENID = "wx_req_openid";

    private static int payErrCode = -2;

    private final Context context;
    private String appId;

    a_2(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    /** For tests only: the errCode WeChat answers the next pay requests with. */
    public static void setPayErrCode(int errCode) {
        payErrCode = errCode;
    }

    /** Registers the app with WeChat. */
    public boolean a(String appId) {
        this.appId = appId;
        return true;
    }

    /** Hands a WeChat callback intent to the handler; false for an intent that carries neither. */
    public boolean a(Intent intent, b handler) {
        if (intent != null && intent.hasExtra(EXTRA_REQ_TRANSACTION)) {
            com.tencent.b.b.d.a_2 req = new com.tencent.b.b.d.a_2();
            req.a = intent.getStringExtra(EXTRA_REQ_TRANSACTION);
            req.b_3 = intent.getStringExtra(EXTRA_REQ_OPENID);
            handler.onReq(req);
            return true;
        }
        if (intent == null || !intent.hasExtra(EXTRA_ERRCODE)) {
            return false;
        }
        com.tencent.b.b.d.b resp = new com.tencent.b.b.d.b();
        resp.a = intent.getIntExtra(EXTRA_ERRCODE, -1);
        resp.b = intent.getStringExtra(EXTRA_ERRSTR);
        resp.d = intent.getStringExtra(EXTRA_OPENID);
        handler.onResp(resp);
        return true;
    }

    /** Sends a request to WeChat; false when the app has not registered. */
    public boolean a(com.tencent.b.b.d.a_2 request) {
        if (appId == null) {
            return false;
        }
        Intent intent = new Intent();
        intent.setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_ERRCODE, payErrCode);
        intent.putExtra(EXTRA_ERRSTR, "");
        intent.putExtra(EXTRA_OPENID, request.b_3);
        context.startActivity(intent);
        return true;
    }
}
