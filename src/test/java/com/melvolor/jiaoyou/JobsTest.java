/*
 * Tests each user-facing job end to end: launching, the title and toolbar, links, load errors,
 * file picking, both payment methods, reporting ids, push messages and notices, the back key, and
 * page permissions. Each test drives the real activity, service and bridge through Robolectric
 * shadows. It then checks what the app loaded, started, showed, or sent to the site server.
 * Requests are read back in order with site.takeRequest, and results from background threads are
 * awaited with waitFor.
 */
package com.melvolor.jiaoyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.melvolor.jiaoyou.service.CoreService;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zx.weixin.shakecandy.R;
import com.zx.weixin.shakecandy.wxapi.WXEntryActivity;
import com.zx.weixin.shakecandy.wxapi.WXPayEntryActivity;

import example.SiteServer;
import example.WebViewProvider;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** One test a job of JOBS.md, run the way the app runs it. */
public class JobsTest extends AppTestBase {
    /**
     * Page URLs are this prefix, then a page name, then "&m=jy_ppp"; the start page, for example,
     * is PAGE + "index&m=jy_ppp".
     */
    static final String PAGE = "https://app.dating.example/app/index.php?i=2&c=entry&rid=13&do=";

    @Test
    public void openTheApp() {
        // Narrows the package's declared permissions to INTERNET before launch, so the runtime
        // permissions the activity asks for are not granted.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .requestedPermissions = new String[]{Manifest.permission.INTERNET};
        WebViewActivity activity = launch();
        // The toolbar stays hidden until a page title arrives; see pageTitle.
        assertEquals(View.GONE, activity.toolbar.getVisibility());
        // The WebView must sit directly inside the fullscreen_content_controls container.
        assertSame(activity.findViewById(R.id.fullscreen_content_controls), activity.webView.getParent());
        assertEquals(PAGE + "index&m=jy_ppp", shadowOf(activity.webView).getLastLoadedUrl());
        assertNotNull(bridge(activity));
        // The app caches the WebView's user agent; wechatPay checks that order requests send this
        // same value.
        assertEquals(activity.webView.getSettings().getUserAgentString(), app.getUserAgent());
        // The receiver must use the package-name-prefixed message action, which inAppNotice
        // broadcasts.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.getIntentFilter().hasAction(app.getPackageName() + "action_jiaoyou_message")));
        // Analytics entries 0 and 2 are checked: a page-start entry at launch and a page-end entry
        // after pause.
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.startsWith("page start WebViewActivity"));
        controller.pause();
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(2).msg.startsWith("page end WebViewActivity"));

        // Permissions missing: asked for with 50; push starts after the answer, even a refusal.
        assertEquals(50, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(app).peekNextStartedService());
        activity.onRequestPermissionsResult(50, new String[2], new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(CoreService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void debugStartAfterPushClientId() {
        launch();
        // Running the service delivers a push client id, which sets debugMode as pushClientId
        // checks.
        runStartedService();
        // The first launch after that opens the mail page and the next one is back to index, so
        // the flag works once and is then cleared.
        assertEquals(PAGE + "mail&m=jy_ppp", shadowOf(launch().webView).getLastLoadedUrl());
        assertEquals(PAGE + "index&m=jy_ppp", shadowOf(launch().webView).getLastLoadedUrl());
    }

    @Test
    public void pageTitle() {
        WebViewActivity activity = launch();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        // A trailing space is trimmed: "缘分 " is shown as "缘分" and the toolbar appears.
        chrome.onReceivedTitle(activity.webView, "缘分 ");
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());
        assertEquals("缘分", activity.titleView.getText().toString());
        // A title that starts with "#" or with a space hides the toolbar; the toolbar is made
        // visible first so that each case really shows it being hidden.
        for (String hidden : new String[]{"#top", " 缘分"}) {
            activity.toolbar.setVisibility(View.VISIBLE);
            chrome.onReceivedTitle(activity.webView, hidden);
            assertEquals(hidden, View.GONE, activity.toolbar.getVisibility());
        }
    }

    @Test
    public void toolbarButtons() {
        WebViewActivity activity = launch();
        // Close loads the baoyue page and more loads the match page.
        activity.closeButton.performClick();
        assertEquals(PAGE + "baoyue&m=jy_ppp", shadowOf(activity.webView).getLastLoadedUrl());
        activity.moreButton.performClick();
        assertEquals(PAGE + "match&m=jy_ppp", shadowOf(activity.webView).getLastLoadedUrl());
        // Two history entries give the WebView something to go back and forward through; only the
        // number of calls is checked.
        shadowOf(activity.webView).pushEntryToHistory(PAGE + "baoyue&m=jy_ppp");
        shadowOf(activity.webView).pushEntryToHistory(PAGE + "match&m=jy_ppp");
        activity.backButton.performClick();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        activity.forwardButton.performClick();
        assertEquals(1, shadowOf(activity.webView).getGoForwardInvocations());
    }

    @Test
    public void links() {
        WebViewActivity activity = launch();
        Location location = new Location("network");
        location.setLatitude(30.5);
        location.setLongitude(114.25);
        // The last known location is kept and added to the links the app takes over.
        activity.onLocationChanged(location);
        WebView view = activity.webView;
        String url = PAGE + "index&m=jy_ppp";
        // The index link is taken over and reloaded with imei, imsi (both empty under the test),
        // latitude 30.5, longitude 114.25 and jychn=jy001 appended.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
        assertEquals(url + "&imei=&imsi=&latitude=30.5&longitude=114.25&jychn=jy001", shadowOf(view).getLastLoadedUrl());
        // The mail link is left to the WebView, so the last URL the app loaded stays unchanged.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, PAGE + "mail&m=jy_ppp"));
        assertEquals(url + "&imei=&imsi=&latitude=30.5&longitude=114.25&jychn=jy001", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void loadErrors() {
        WebViewActivity activity = launch();
        WebView view = activity.webView;
        // An error in a sub-resource, not the main frame, leaves the page showing.
        shadowOf(view).getWebViewClient().onReceivedError(view, request(false), error());
        assertEquals(View.VISIBLE, view.getVisibility());
        // A main-frame error hides the WebView, shows the error image and puts net_errmesg in the
        // title.
        shadowOf(view).getWebViewClient().onReceivedError(view, request(true), error());
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(View.VISIBLE, activity.errorImage.getVisibility());
        assertEquals(activity.getString(R.string.net_errmesg), activity.titleView.getText().toString());

        // Tapping the image reloads at once, but the WebView stays hidden until 1.5 s have passed:
        // still hidden at 1400 ms, shown at 1500 ms, when the error image goes away.
        activity.errorImage.performClick();
        assertEquals(1, shadowOf(view).getReloadInvocations());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertEquals(View.GONE, view.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.GONE, activity.errorImage.getVisibility());

        // An HTTP error on the main frame, here status 500, hides the page and shows
        // server_errmesg.
        shadowOf(view).getWebViewClient().onReceivedHttpError(view, request(true), new android.webkit.WebResourceResponse("text/html", "utf-8", 500, "Error", null, null));
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(activity.getString(R.string.server_errmesg), activity.titleView.getText().toString());

        boolean[] cancelled = {false};
        // The client must cancel the load even though the SslError passed is null.
        shadowOf(view).getWebViewClient().onReceivedSslError(view, new android.webkit.SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void fileUpload() throws Exception {
        // Must be installed before launch; stopSite removes it again.
        WebViewProvider.install(true);
        WebViewActivity activity = launch();
        WebViewChromeClient chrome = (WebViewChromeClient) shadowOf(activity.webView).getWebChromeClient();
        Uri[][] picked = new Uri[1][];
        chrome.onShowFileChooser(activity.webView, value -> picked[0] = value, new WebChromeClient.FileChooserParams() {
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
        });
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The newer onShowFileChooser path uses request code 12 and returns the picked URIs as an
        // array.
        assertEquals(12, chooser.requestCode);
        Uri photo = Uri.parse("content://media/1");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, picked[0][0]);

        Uri[] old = {photo};
        // The older openFileChooser path uses request code 11, and a cancelled pick still calls
        // back, with null.
        chrome.openFileChooser((ValueCallback<Uri>) value -> old[0] = value);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(11, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(old[0]);
    }

    @Test
    public void payChooseMethod() throws Exception {
        WebViewActivity activity = launch();
        // Called twice without resetting lastCallTime, so the 2 s guard drops the second call and
        // only one chooser is started.
        bridge(activity).toPay(300, "abc", 7);
        bridge(activity).toPay(300, "abc", 7);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult choice = shadowOf(activity).getNextStartedActivityForResult();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(WebViewActivity.PAY_SELECT, choice.requestCode);
        // Built from the chooser's own intent, so it receives the fee extra, 300.
        PayActivity payActivity = Robolectric.buildActivity(PayActivity.class, choice.intent).setup().get();
        assertTrue(((TextView) payActivity.findViewById(R.id.fee)).getText().toString().contains("300"));
        payActivity.findViewById(R.id.alipay).performClick();
        assertTrue(payActivity.isFinishing());
        // Passing PayActivity's alipay result code back to WebViewActivity makes it request an
        // Alipay order.
        shadowOf(activity).receiveResult(choice.intent, shadowOf(payActivity).getResultCode(), null);
        assertEquals("/wxpay/alipay_order.php", site.takeRequest(5000).uri.getPath());
    }

    @Test
    public void wechatPay() throws Exception {
        WebViewActivity activity = launch();
        pay(activity, 300, "abc", 1);
        SiteServer.Request order = site.takeRequest(5000);
        // The fee and uid come from the bridge call (300 and 7), and the bare cookie "abc" is sent
        // as PHPSESSID=abc.
        assertEquals("http://api.example/wxpay/neworder.php?fee=300&uid=7&dev=imei", order.uri.toString());
        assertEquals("PHPSESSID=abc", order.cookie);
        assertEquals(app.getUserAgent(), order.userAgent);
        // The order is fetched off the main thread, so the test waits until the WeChat payment
        // activity is started.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(WXPayEntryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wechatAnswersPaid() throws Exception {
        // Error code 0 makes the WeChat answer a success.
        WXAPIFactory.setPayErrCode(0);
        WebViewActivity activity = launch();
        pay(activity, 300, "abc", 1);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent answer = shadowOf(app).getNextStartedActivity();
        Activity entry = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
        assertTrue(entry.isFinishing());
        // The same answer sent to WXEntryActivity must also make it finish at once.
        answer.setClassName(app, WXEntryActivity.class.getName());
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
        // On resume the activity reads the success flag, shows 支付成功 and reloads the page exactly
        // once.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("支付成功", dialogMessage(activity));
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void alipay() throws Exception {
        // With status 9000 the test expects 支付成功 and one reload; the result comes from a
        // background thread, hence waitFor.
        PayTask.setResultStatus("9000");
        WebViewActivity activity = launch();
        pay(activity, 300, "abc", 2);
        assertEquals("/wxpay/alipay_order.php", site.takeRequest(5000).uri.getPath());
        waitFor(() -> "支付成功".equals(dialogMessage(activity)));
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void reportUserId() throws Exception {
        WebViewActivity activity = launch();
        // The service sets the push client id first; setUid("42") then sends both ids to
        // getuiuid.php.
        runStartedService();
        bridge(activity).setUid("42");
        SiteServer.Request report = site.takeRequest(5000);
        assertEquals("/wxpay/getuiuid.php", report.uri.getPath());
        assertEquals(app.getClientId(), site.getuiUid("42"));
    }

    @Test
    public void pushClientId() throws Exception {
        // Here the user id arrives before the client id; the report is sent whichever comes first.
        bridge(launch()).setUid("42");
        CoreService service = runStartedService();
        assertTrue(app.debugMode);
        SiteServer.Request report = site.takeRequest(5000);
        assertEquals("jy.service.example", report.uri.getHost());
        String reported = app.getClientId();
        assertEquals(reported, site.getuiUid("42"));

        // A report lost to a network error is made when the id comes again.
        site.stop();
        service.onReceiveClientId(app, "c2");
        waitFor(() -> reported.equals(app.getClientId()));
        site = new SiteServer();
        site.useAsProxy();
        service.onReceiveClientId(app, "c2");
        assertNotNull(site.takeRequest(5000));
        assertEquals("c2", site.getuiUid("42"));
    }

    @Test
    public void pushMessage() throws Exception {
        byte[] icon = {1, 2, 3};
        // The icon URL in the payload has a leading space and an upper-case scheme, and must still
        // be fetched from /icon.png.
        site.putFile("/icon.png", icon);
        push("{\"action\":\"1\",\"title\":\"hi\",\"icon\":\" HTTP://api.example/icon.png\"}");
        // The first PushManager log line is the feedback entry for the message.
        assertTrue(ShadowLog.getLogsForTag("PushManager").get(0).msg.startsWith("feedback 90011"));
        assertEquals("/icon.png", site.takeRequest(5000).uri.getPath());
        waitFor(() -> {
            // Each round moves the looper on 1 s, because the broadcast may be delayed by the
            // five-second limit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !shadowOf(app).getBroadcastIntents().isEmpty();
        });
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(app.getPackageName() + "action_jiaoyou_message", broadcast.getAction());
        assertEquals(1, broadcast.getIntExtra("action", 0));
        JSONObject notify = new JSONObject(broadcast.getStringExtra("notify"));
        assertEquals("hi", notify.getString("title"));
        // The fetched icon bytes travel in the notify JSON under icondata, Base64-encoded with
        // DEFAULT flags.
        assertEquals(Base64.encodeToString(icon, Base64.DEFAULT), notify.getString("icondata"));
    }

    @Test
    public void inAppNotice() throws Exception {
        WebViewActivity activity = launch();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4x4 PNG, so that the icon decodes into a drawable.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        JSONObject notify = new JSONObject().put("title", "新消息").put("content", "你好")
                .put("icondata", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));
        // Broadcasting directly skips the push path; the activity's receiver shows the notice on
        // its own decor view.
        app.sendBroadcast(new Intent(app.getPackageName() + "action_jiaoyou_message")
                .putExtra("action", 1).putExtra("notify", notify.toString()));
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        assertEquals("新消息", ((TextView) screen.findViewById(android.R.id.title)).getText().toString());
        assertEquals("你好", ((TextView) screen.findViewById(android.R.id.summary)).getText().toString());
        assertNotNull(((ImageView) screen.findViewById(android.R.id.icon)).getDrawable());
        // After 10 s the notice is removed from the view tree.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(screen.findViewById(android.R.id.summary));
    }

    @Test
    public void backKey() throws Exception {
        WebViewActivity activity = launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press is consumed: it shows a toast and doesn't leave.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再次按返回将退出.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A second press 250 ms later starts the HOME intent.
        Thread.sleep(250);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // A last press 3.1 s ago falls outside the double-press window, so this press acts as a
        // first press again: a second toast and no HOME intent.
        field(WebViewActivity.class, "lastBackTime").set(activity, System.currentTimeMillis() - 3100);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void pagePermissionsAndWindows() {
        WebViewActivity activity = launch();
        WebView view = activity.webView;
        assertTrue(view.getSettings().getJavaScriptCanOpenWindowsAutomatically());
        assertTrue(view.getSettings().supportMultipleWindows());
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        String[] granted = new String[1];
        // Geolocation is granted only to the site's exact https origin; another host or the http
        // scheme is refused.
        chrome.onGeolocationPermissionsShowPrompt("https://app.dating.example/", (origin, allow, retain) -> granted[0] = allow ? origin : null);
        assertEquals("https://app.dating.example/", granted[0]);
        for (String other : new String[]{"https://other.example/", "http://app.dating.example/"}) {
            chrome.onGeolocationPermissionsShowPrompt(other, (origin, allow, retain) -> granted[0] = allow ? origin : null);
            assertNull(other, granted[0]);
        }

        // A window request is answered by handing back the same WebView through the transport, so
        // the new page loads in the current view.
        Message resultMsg = activity.handler.obtainMessage(99, view.new WebViewTransport());
        assertTrue(chrome.onCreateWindow(view, false, true, resultMsg));
        assertSame(view, ((WebView.WebViewTransport) resultMsg.obj).getWebView());
    }

    /**
     * A minimal request whose only varying answer is isForMainFrame, which decides whether an
     * error hides the page.
     */
    static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(PAGE + "index"); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * A fixed error with code -2 (WebViewClient.ERROR_HOST_LOOKUP) and a matching description.
     */
    static WebResourceError error() {
        return new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
