package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * Stand-in for the WeChat SDK's API factory (stubs/). WeChat is a billing service and is not
 * rebuilt: a request sent to it is answered the way WeChat answers a pay request, by starting the
 * app's wxapi.WXPayEntryActivity with the response. The answer is unpaid (errCode -2, cancelled);
 * only a test's own call to setPayErrCode sets another code.
 */
public class WXAPIFactory {
    private static final String EXTRA_ERRCODE = "wx_resp_errcode";
    private static final String EXTRA_ERRSTR = "wx_resp_errstr";
    private static final String EXTRA_OPENID = "wx_resp_openid";
    private static final String EXTRA_REQ_TRANSACTION = "wx_req_transaction";
    private static final String EXTRA_REQ_OPENID = "wx_req_openid";

    private static int payErrCode = -2;

    /** For tests only: the errCode WeChat answers the next pay requests with. */
    public static void setPayErrCode(int errCode) {
        payErrCode = errCode;
    }

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            private String registeredAppId = appId;

            @Override
            public boolean registerApp(String appId) {
                registeredAppId = appId;
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent != null && intent.hasExtra(EXTRA_REQ_TRANSACTION)) {
                    BaseReq req = new BaseReq();
                    req.transaction = intent.getStringExtra(EXTRA_REQ_TRANSACTION);
                    req.openId = intent.getStringExtra(EXTRA_REQ_OPENID);
                    handler.onReq(req);
                    return true;
                }
                if (intent == null || !intent.hasExtra(EXTRA_ERRCODE)) {
                    return false;
                }
                BaseResp resp = new BaseResp();
                // A plain BaseResp is handed over here, whereas WeChat answers a pay request with
                // a PayResp.
                resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, -1);
                resp.errStr = intent.getStringExtra(EXTRA_ERRSTR);
                resp.openId = intent.getStringExtra(EXTRA_OPENID);
                handler.onResp(resp);
                return true;
            }

            @Override
            public boolean sendReq(BaseReq request) {
                if (registeredAppId == null) {
                    return false;
                }
                // Never opens WeChat, and ignores every request field but openId, including
                // prepayId and sign, which WeChat checks before it takes a payment.
                Intent intent = new Intent();
                intent.setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(EXTRA_ERRCODE, payErrCode);
                intent.putExtra(EXTRA_ERRSTR, "");
                intent.putExtra(EXTRA_OPENID, request.openId);
                context.startActivity(intent);
                return true;
            }
        };
    }
}
