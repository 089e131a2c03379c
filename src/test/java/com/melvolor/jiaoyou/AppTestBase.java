/*
 * Base for the Robolectric tests. Before each test it starts a local site server as the proxy,
 * fetches the app object, and resets static fields of PayJsBridge, CoreService and NoticeManager,
 * along with the WeChat and Alipay result codes. After each test it stops the server and removes
 * any installed WebViewProvider. The helpers cover the flows the tests drive: launching the
 * activity, running CoreService, calling the JavaScript bridge, and pumping the main looper until
 * work posted from background threads has arrived.
 */
package com.melvolor.jiaoyou;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.igexin.sdk.GTIntentService;
import com.melvolor.jiaoyou.service.CoreService;
import com.notice.view.NoticeManager;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import example.SiteServer;
import example.WebViewProvider;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app as Android would under Robolectric, with the site-server stand-in behind the proxy
 * setting. Static state that outlives a test in one JVM is put back first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected SiteServer site;
    protected JyApplication app;
    protected ActivityController<WebViewActivity> controller;

    @Before
    public void startSite() throws Exception {
        site = new SiteServer();
        site.useAsProxy();
        app = (JyApplication) RuntimeEnvironment.getApplication();
        // Zeroing these times clears the rate limits, so a click or broadcast from an earlier test
        // can't block this one.
        setStatic(PayJsBridge.class, "lastCallTime", 0L);
        setStatic(CoreService.class, "lastDispatchTime", 0L);
        ((List<?>) field(CoreService.class, "pendingIntents").get(null)).clear();
        setStatic(NoticeManager.class, "context", null);
        // Default answers: WeChat error code -2, which WXPayEntryActivity shows as a cancelled
        // payment, and Alipay status 6001; tests that expect success set other values before
        // paying.
        WXAPIFactory.setPayErrCode(-2);
        PayTask.setResultStatus("6001");
    }

    @After
    public void stopSite() throws Exception {
        site.stop();
        // Undoes the WebViewProvider.install(true) that fileUpload makes.
        WebViewProvider.install(false);
    }

    /** The launcher intent that the manifest declares, started as Android starts it. */
    protected WebViewActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup drives the activity through create, start, postCreate, resume and visible, as a
        // real launch does.
        controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        return controller.get();
    }

    /** Runs the service that was started, as Android would. */
    protected CoreService runStartedService() {
        // Pops the next started-service intent, so a second call gets the service started after
        // it.
        Intent intent = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) passes no flags and start id 1.
        return Robolectric.buildService(CoreService.class, intent).create().startCommand(0, 1).get();
    }

    /** A message from the push server to the push service. */
    protected CoreService push(String payload) {
        Intent intent = new Intent(app, CoreService.class)
                .putExtra(GTIntentService.EXTRA_TASK_ID, "t1")
                .putExtra(GTIntentService.EXTRA_MESSAGE_ID, "m1")
                .putExtra(GTIntentService.EXTRA_PAYLOAD, payload == null ? null : payload.getBytes());
        return Robolectric.buildService(CoreService.class, intent).create().startCommand(0, 1).get();
    }

    /** The page's JavaScript calling Wxpay.toPay2, as a new click (the 2 s guard is let pass). */
    protected void pay(WebViewActivity activity, int fee, String cookie, int paytype) throws Exception {
        // Reset just before the call so that several pay calls within one test each count as a
        // fresh click.
        setStatic(PayJsBridge.class, "lastCallTime", 0L);
        bridge(activity).toPay2(fee, cookie, 7, paytype);
        // Runs whatever the bridge posted to the main thread, such as starting a dialog or
        // activity, before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static PayJsBridge bridge(WebViewActivity activity) {
        // The object the activity registered on its WebView under the JavaScript name "Wxpay".
        return (PayJsBridge) shadowOf(activity.webView).getJavascriptInterface("Wxpay");
    }

    protected static String dialogMessage(WebViewActivity activity) {
        // String.valueOf makes a dialog with no message read as "null" instead of throwing.
        return String.valueOf(shadowOf(activity.progressDialog).getMessage());
    }

    /** Lets the main looper run until the condition holds: background threads post to it. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 s in all; if the condition still fails after that,
        // the assertion below fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    protected static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // The fields are private, so they must be made accessible before get or set.
        field.setAccessible(true);
        return field;
    }
}
