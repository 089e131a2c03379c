/*
 * Process-wide state that screens, the push service and the JavaScript bridge share, since the
 * Application object lives as long as the process. It holds two one-shot flags checked when a
 * screen resumes, plus the cached user agent, user id and push client id that other code sets and
 * reads through the accessors.
 */
package com.melvolor.jiaoyou;

import android.app.Application;

/**
 * 交友应用，保存进程内共享的状态。
 */
public class JyApplication extends Application {
    // 收到个推clientid后置为true, 下次打开界面时进入调试页面
    public boolean debugMode = false;
    // 微信支付成功后置为true, 界面恢复时提示支付成功
    public boolean wxpaySucceeded = false;

    private String userAgent;
    private String uid;
    private String clientId;
    private String wxpayOrderId;

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getWxpayOrderId() {
        return wxpayOrderId;
    }
}
