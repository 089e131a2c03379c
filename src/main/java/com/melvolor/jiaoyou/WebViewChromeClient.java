/*
 * Routes WebView browser-UI callbacks to the owning activity. Titles go to updateTitle, and
 * window-open requests are served by the same WebView. Geolocation is granted per request to one
 * fixed HTTPS host. File picks start an activity for result after the page's callback is stored in
 * the activity's uploadMessage (Lollipop path) or mUploadMessage (openFileChooser entry points).
 */
package com.melvolor.jiaoyou;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WebViewChromeClient extends WebChromeClient {
    private WebViewActivity activity;

    public WebViewChromeClient(WebViewActivity activity) {
        super();
        this.activity  = activity;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Handing the current view back through the transport makes a page that opens a new window
        // load into this same WebView; returning true marks the request as handled.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(view);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        super.onGeolocationPermissionsHidePrompt();
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        Uri site = Uri.parse(origin);
        // Grants only for scheme https with an exact host match, so http pages and subdomains are
        // denied; retain=false means the answer is not remembered and the prompt fires again.
        callback.invoke(origin, "https".equals(site.getScheme()) && "app.dating.example".equals(site.getHost()), false);
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // An empty title keeps the current one; a null title is not filtered and is passed on.
        if(!"".equals(title)) {
            activity.updateTitle(title);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // A still-pending callback is answered with null, so the earlier request is closed before
        // the new callback replaces it.
        if (activity.uploadMessage != null) {
            activity.uploadMessage.onReceiveValue(null);
            activity.uploadMessage = null;
        }
        activity.uploadMessage = filePathCallback;
        Intent intent = fileChooserParams.createIntent();
        try {
            activity.startActivityForResult(intent, WebViewActivity.REQUEST_SELECT_FILE);
        } catch (ActivityNotFoundException e) {
            activity.uploadMessage = null;
            return false;
        }
        return true;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        activity.mUploadMessage = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, ""),
                WebViewActivity.FILECHOOSER_RESULTCODE);
    }


    public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
        activity.mUploadMessage = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, ""),
                WebViewActivity.FILECHOOSER_RESULTCODE);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                                String capture) {
        activity.mUploadMessage = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, ""),
                WebViewActivity.FILECHOOSER_RESULTCODE);
    }
}
