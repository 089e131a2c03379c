package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/**
 * Stand-in for the WeChat SDK's API (stubs/); WXAPIFactory makes it.
 */
public interface IWXAPI {
    /** Registers the app with WeChat. */
    boolean registerApp(String appId);

    /** Hands a WeChat callback intent to the handler; false for an intent that carries neither. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

    /** Sends a request to WeChat; false when the app has not registered. */
    boolean sendReq(BaseReq request);
}
