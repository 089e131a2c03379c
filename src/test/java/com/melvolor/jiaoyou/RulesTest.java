/*
 * Checks the edge cases the jobs rely on: failed orders, how the cookie is formed, each WeChat
 * failure code and the Alipay failure, when the user and push ids are reported, which push
 * payloads are dropped, and the broadcast rate limit. Each test feeds one bad or borderline input
 * and checks the resulting dialog, toast, request or broadcast.
 */
package com.melvolor.jiaoyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.melvolor.jiaoyou.service.CoreService;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.zx.weixin.shakecandy.wxapi.WXPayEntryActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends AppTestBase {

    @Test
    public void failedOrders() throws Exception {
        WebViewActivity activity = launch();
        // With a fee of 0, a non-JSON order page, an Alipay answer holding only errcode 0, or an
        // unreachable server, every attempt ends in 订单生成失败 and WeChat is never started.
        pay(activity, 0, "abc", 1);
        waitFor(() -> "订单生成失败".equals(dialogMessage(activity)));

        site.putFile("/wxpay/neworder.php", "<html>".getBytes());
        pay(activity, 300, "abc", 1);
        waitFor(() -> "订单生成失败".equals(dialogMessage(activity)));

        site.putFile("/wxpay/alipay_order.php", "{\"errcode\":0}".getBytes());
        pay(activity, 300, "abc", 2);
        waitFor(() -> "订单生成失败".equals(dialogMessage(activity)));

        site.stop();
        pay(activity, 300, "abc", 1);
        waitFor(() -> "订单生成失败".equals(dialogMessage(activity)));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sessionCookie() throws Exception {
        WebViewActivity activity = launch();
        pay(activity, 300, "abc", 1);
        assertEquals("PHPSESSID=abc", site.takeRequest(5000).cookie);
        // A cookie that already holds "=" is sent as given; a bare value gets the PHPSESSID=
        // prefix.
        pay(activity, 300, "sid=abc", 1);
        assertEquals("sid=abc", site.takeRequest(5000).cookie);
    }

    @Test
    public void wechatAndAlipayAnswers() throws Exception {
        // Each failure code must show its own toast, finish the entry activity and leave
        // wxpaySucceeded false.
        String[][] answers = {{"-2", "用户取消了支付,"}, {"-4", "订单验证失败,"}, {"-1", "未知状态,"}};
        for (String[] answer : answers) {
            WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()).setup().get();
            BaseResp resp = new BaseResp();
            resp.errCode = Integer.parseInt(answer[0]);
            resp.errStr = "";
            entry.onResp(resp);
            assertEquals(answer[1], ShadowToast.getTextOfLatestToast());
            assertTrue(entry.isFinishing());
            assertFalse(app.wxpaySucceeded);
        }

        WebViewActivity activity = launch();
        // With the default Alipay status 6001 set in startSite, payment shows 支付失败 and the page is
        // not reloaded.
        pay(activity, 300, "abc", 2);
        waitFor(() -> "支付失败".equals(dialogMessage(activity)));
        assertEquals(0, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void userIdReportedOnlyOnChangeWithPushIdKnown() throws Exception {
        PayJsBridge bridge = bridge(launch());
        bridge.setUid("5");
        // Waiting 300 ms with nothing arriving shows that no report was sent while the push id was
        // unknown.
        assertNull(site.takeRequest(300));
        app.setClientId("gt1");
        bridge.setUid("5");
        // Setting the same uid again sends nothing; only the change to 6 does, with both ids in
        // the query.
        assertNull(site.takeRequest(300));
        bridge.setUid("6");
        assertEquals("suid=6&gtuid=gt1", site.takeRequest(5000).uri.getQuery());
    }

    @Test
    public void clientIdReportedOnlyOnChangeWithUserIdKnown() throws Exception {
        // push(null) gives a service to call onReceiveClientId on; the client id follows the same
        // rule as the uid, reported only once the uid is known and only on a change.
        CoreService service = push(null);
        service.onReceiveClientId(app, "c1");
        assertNull(site.takeRequest(300));
        app.setUid("9");
        service.onReceiveClientId(app, "c1");
        assertNull(site.takeRequest(300));
        service.onReceiveClientId(app, "c2");
        assertEquals("suid=9&gtuid=c2", site.takeRequest(5000).uri.getQuery());
    }

    @Test
    public void pushPayloadsDroppedAndIconNotFound() throws Exception {
        push("{\"action\":\"2\",\"title\":\"x\"}");
        push("not json");
        push(null);
        // An unknown action, broken JSON and a missing payload are each dropped, leaving one
        // PushManager log line apiece.
        assertEquals(3, ShadowLog.getLogsForTag("PushManager").size());
        push("{\"action\":\"1\",\"title\":\"x\",\"icon\":\"http://api.example/none.png\"}");
        assertEquals("/none.png", site.takeRequest(5000).uri.getPath());
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !shadowOf(app).getBroadcastIntents().isEmpty();
        });
        // Ten more seconds show that a missing icon still gives exactly one broadcast, sent
        // without icondata.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertFalse(new JSONObject(shadowOf(app).getBroadcastIntents().get(0).getStringExtra("notify")).has("icondata"));
    }

    @Test
    public void atMostOneBroadcastPerFiveSeconds() {
        // Two messages at once: the first is broadcast within 6 s and the second is held back, so
        // there is still one broadcast at 10 s and two by 12 s.
        push("{\"action\":\"1\",\"title\":\"a\"}");
        push("{\"action\":\"1\",\"title\":\"b\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
    }
}
