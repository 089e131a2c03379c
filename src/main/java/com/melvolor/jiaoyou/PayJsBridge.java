/*
 * Exposes payment and user-id calls to page JavaScript and keeps the values the native payment
 * flow needs later. toPay and toPay2 store fee, cookie and uid (plus payType) in instance fields,
 * report the uid through setUid, then post PAY_SHOW with the fee to the activity's handler.
 * requestWxpayOrder and requestAlipayOrder read those same fields to build their order requests,
 * so they carry real values only after a toPay call. The cookie field is shared with the
 * background thread that setUid starts, and either path may rewrite it.
 */
package com.melvolor.jiaoyou;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.melvolor.jiaoyou.a.HttpFetcher;
import com.melvolor.jiaoyou.a.HttpResponse;
import com.melvolor.jiaoyou.b.DeviceInfo;
import com.melvolor.jiaoyou.b.LogUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供给JS使用的接口
 */
public class PayJsBridge {
    final private String neworderUrl = "http://api.example/wxpay/neworder.php";
    final private String alipayOrderUrl = "http://api.example/wxpay/alipay_order.php";
    final private String payResultUrl = "http://api.example/wxpay/payresut.php";
    final private String getuiUidUrl = "http://api.example/wxpay/getuiuid.php";
    private WebViewActivity activity;
    private int fee = 0;
    /**
     * Static, so the 2-second throttle is shared by every bridge instance in the process; it
     * starts at 0, so the first call passes.
     */
    private static long lastCallTime = 0;
    private String cookie = "";
    private int uid = 0;
    private int payType = 0;

    public PayJsBridge (WebViewActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns the server's order JSON with a "method" key added, so the caller can tell which
     * payment produced it. The PHPSESSID prefix is stored back into cookie, so later calls never
     * add it twice. Network failures surface as IOException, and non-JSON replies surface as
     * JSONException.
     */
    protected String requestWxpayOrder() throws IOException, JSONException {
        String userAgentValue = ((JyApplication)activity.getApplication()).getUserAgent();
        if(!TextUtils.isEmpty(userAgentValue)) {
            HttpFetcher.setUserAgent(userAgentValue);
        }
        HttpFetcher httpFetcher = new HttpFetcher();
        LogUtils.info("Wxpay", "cookie set");
        if(cookie.indexOf("=") == -1){        //cookie 不带"="时补上PHPSESSID
            cookie = "PHPSESSID="+ cookie;
        }
        httpFetcher.setCookie(cookie);
        // The query is built by concatenation: fee=100 and uid=7 give ?fee=100&uid=7&dev=imei,
        // followed directly by the DeviceInfo.getImei value, with nothing encoded.
        HttpResponse response = httpFetcher.get(neworderUrl + "?fee=" + fee + "&uid=" + uid + "&dev=imei" + DeviceInfo.getImei(activity));
        JSONObject mJsonObject = new JSONObject(response.getText());
        mJsonObject.put("method", "wxpay");
        // 缺少errcode时抛出JSONException
        mJsonObject.getInt("errcode");
        return mJsonObject.toString();
    }

    /**
     * 请求支付宝订单号
     */
    protected String requestAlipayOrder() throws IOException, JSONException {
        String userAgentValue = ((JyApplication)activity.getApplication()).getUserAgent();
        if(!TextUtils.isEmpty(userAgentValue)) {
            HttpFetcher.setUserAgent(userAgentValue);
        }
        HttpFetcher httpFetcher = new HttpFetcher();
        LogUtils.info("Wxpay", "cookie set");
        if(cookie.indexOf("=") == -1){        //cookie 不带"="时补上PHPSESSID
            cookie = "PHPSESSID="+ cookie;
        }
        httpFetcher.setCookie(cookie);
        HttpResponse response = httpFetcher.get(alipayOrderUrl + "?fee=" + fee + "&uid=" + uid + "&dev=imei" + DeviceInfo.getImei(activity));
        JSONObject mJsonObject = new JSONObject(response.getText());
        mJsonObject.put("method", "alipay");
        // 缺少errcode或orderid时抛出JSONException
        mJsonObject.getInt("errcode");
        mJsonObject.getString("orderid");
        return mJsonObject.toString();
    }

    /**
     * 上报用户id和个推uid
     */
    @JavascriptInterface
    public String setUid(final String uid) {
        final JyApplication app = (JyApplication) activity.getApplication();
        String oldUid = app.getUid();
        final String clientId = app.getClientId();
        // Saving first means a repeated call with the same uid skips reporting, even while the
        // first report is still in flight; only an IOException puts the old value back.
        app.setUid(uid); // 先保存
        // Reports only when the uid changed and a push client id exists; with no client id the new
        // uid is still saved, so it is not reported unless it changes again.
        if(!uid.equals(oldUid) && !TextUtils.isEmpty(clientId)) {
            new Thread() {
                @Override
                public void run() {
                    HttpFetcher httpFetcher = new HttpFetcher();
                    if(!TextUtils.isEmpty(cookie)){
                        if(cookie.indexOf("=") == -1){        //cookie 不带"="时补上PHPSESSID
                            cookie = "PHPSESSID="+ cookie;
                        }
                        httpFetcher.setCookie(cookie);
                    }
                    try {
                        HttpResponse response = httpFetcher.get(getuiUidUrl + "?suid=" + uid + "&gtuid=" + clientId);
                        LogUtils.info("Wxpay", response.getText());
                    } catch (IOException e) {
                        app.setUid(oldUid); // 上报失败, 下次调用时重报
                    }
                }
            }.start();
        }
        return "";
    }

    /**
     * 微信支付JS接口1
     */
    @JavascriptInterface
    public String toPay(int fee, String cookie, int uid) {
        // Example: an accepted call at t=10000 ms blocks calls until t=12000. Because lastCallTime
        // moves only on accepted calls, calls arriving every 1.5 s get every other one through.
        if((System.currentTimeMillis() - lastCallTime) < 2000) {  // 第二次调用间隔在2秒以内不作处理
            return "";
        } else {
            lastCallTime = System.currentTimeMillis();
        }
        // Fields are set before the message is posted, so the PAY_SHOW handling sees this call's
        // values; payType keeps its previous value (0 at start).
        this.fee = fee;
        this.cookie = cookie;
        this.uid = uid;
        setUid(String.valueOf(uid));
        Message msg = activity.handler.obtainMessage();
        msg.what = WebViewActivity.PAY_SHOW;
        Bundle bundle = new Bundle();
        bundle.putInt("fee", fee);
        msg.setData(bundle);
        activity.handler.sendMessage(msg);
        return "";
    }

    /**
     * 微信支付JS接口2，多加一个支付方式字段
     * @param fee 金额
     * @param cookie Session Id
     * @param uid 用户ID
     * @param paytype 支付方式
     */
    @JavascriptInterface
    public String toPay2(int fee, String cookie, int uid, int paytype) {
        if((System.currentTimeMillis() - lastCallTime) < 2000) {  // 第二次调用间隔在2秒以内不作处理
            return "";
        } else {
            lastCallTime = System.currentTimeMillis();
        }
        this.fee = fee;
        this.cookie = cookie;
        this.uid = uid;
        this.payType = paytype;
        setUid(String.valueOf(uid));
        Message msg = activity.handler.obtainMessage();
        msg.what = WebViewActivity.PAY_SHOW;
        Bundle bundle = new Bundle();
        bundle.putInt("fee", fee);
        bundle.putInt("paytype", paytype);
        msg.setData(bundle);
        activity.handler.sendMessage(msg);
        return "";
    }
}
