/*
 * A WebView whose settings are only changed once applySettings is called after construction:
 * JavaScript, DOM storage, geolocation and page-opened windows are turned on.
 */
package com.melvolor.jiaoyou;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * 加载交友页面的 WebView。
 */
public class JyWebView extends WebView {

    public JyWebView(Context context) {
        super(context);
    }

    public void applySettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // With multiple windows supported, a page's request for a new window goes to the chrome
        // client's onCreateWindow instead of loading in place.
        settings.setSupportMultipleWindows(true);
    }
}
