/*
 * Turns WebView load failures into the activity's error screen and rewrites one kind of
 * navigation. Each failure path logs, stops and clears the view, and sets the title to an error
 * string. It then cancels the pending hideErrorTask, shows errorImage and hides webView. SSL
 * errors cancel the load, and navigations whose URL contains "&do=index&" are reloaded with
 * createLocationParams() appended.
 */
package com.melvolor.jiaoyou;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvolor.jiaoyou.b.LogUtils;
import com.zx.weixin.shakecandy.R;

public class WebViewPageClient extends WebViewClient {
    private WebViewActivity activity;

    public WebViewPageClient (WebViewActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        LogUtils.info("WebViewClient", "onReceivedError1: errcode:" + error.getErrorCode() + " desc:" + error.getDescription());
        // Only main-frame failures switch to the error screen; failing images or scripts are just
        // logged.
        if(request.isForMainFrame()) {
            view.stopLoading();
            view.clearView();
            activity.titleView.setText(activity.getResources().getString(R.string.net_errmesg));
            // Removing it ensures a previously queued hideErrorTask cannot run after the error
            // screen appears.
            activity.handler.removeCallbacks(activity.hideErrorTask);
            activity.errorImage.setVisibility(View.VISIBLE);
            activity.webView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // On API 23 and above, the request-based overload handles errors, so this one returns to
        // avoid doing it twice. Below that it has no main-frame check, so any error switches the
        // screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//onReceivedError1和onReceivedError2出现一种即可!
            return ;
        }
        LogUtils.info("WebViewClient", "onReceivedError2: errcode:" + errorCode + " desc:" + description);
        view.stopLoading();
        view.clearView();
        activity.titleView.setText(activity.getResources().getString(R.string.net_errmesg));
        activity.handler.removeCallbacks(activity.hideErrorTask);
        activity.errorImage.setVisibility(View.VISIBLE);
        activity.webView.setVisibility(View.GONE);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        LogUtils.info("WebViewClient", "onReceivedHttpError3:" + errorResponse.getStatusCode());
        if(request.isForMainFrame()) {
            view.stopLoading();
            view.clearView();
            // HTTP status failures on the main frame, such as 404 or 500, show server_errmesg
            // rather than net_errmesg.
            activity.titleView.setText(activity.getResources().getString(R.string.server_errmesg));
            activity.handler.removeCallbacks(activity.hideErrorTask);
            activity.errorImage.setVisibility(View.VISIBLE);
            activity.webView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling aborts any page with a certificate error instead of loading it.
        handler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String newUrl;
        // Example: "...?a=1&do=index&b=2" is loaded as that URL plus createLocationParams(), and
        // true makes WebView drop the original; any other URL returns false and loads unchanged.
        if(url.indexOf("&do=index&") != -1) {
            newUrl = url + activity.createLocationParams();
            LogUtils.info("WebViewClient", "Url2:" + newUrl);
            view.loadUrl(newUrl);
        } else {
            LogUtils.info("WebViewClient", "Url2:" + url);
            return false;
        }
        //如果重写了shouldOverrideUrlLoading方法，并且返回了true，那么WebView就会自动截获，并交给你的根据url的不同进行重新的定向处理:
        return true;
    }
}
