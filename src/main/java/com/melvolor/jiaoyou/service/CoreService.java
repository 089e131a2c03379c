/*
 * Receives push-service callbacks, reports changed client ids to a server, and turns push payloads
 * into in-app broadcasts. Client ids go to the server on a background thread. Payloads with action
 * "1" become Intents in a shared static queue, after their icon is first fetched when it is an
 * http(s) URL. The Handler drains that queue on its looper, sending at most one broadcast per five
 * seconds and re-checking every second while Intents remain.
 */
package com.melvolor.jiaoyou.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.melvolor.jiaoyou.JyApplication;
import com.melvolor.jiaoyou.a.HttpFetcher;
import com.melvolor.jiaoyou.a.HttpResponse;
import com.melvolor.jiaoyou.b.LogUtils;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CoreService extends GTIntentService{
	@Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        LogUtils.info(TAG, "GETUI: clientid = " + clientid);
        JyApplication app = (JyApplication) getApplication();
        String uid = app.getUid();
        String oldClientId = app.getClientId();
        app.setClientId(clientid);
        app.debugMode = true;
        // The id is reported only when it differs from the stored one and a user id is known. The
        // report runs on a new thread to keep network I/O off the callback thread.
        if (!clientid.equals(oldClientId) && !TextUtils.isEmpty(uid)) {
        	new Thread() {
                @Override
                public void run() {
                	HttpFetcher http = new HttpFetcher();
                	try {
						HttpResponse resp = http.get(serverUrl+"?suid="+uid+"&gtuid="+clientid);
						LogUtils.info(TAG, resp.getText());
					} catch (IOException e) {
						app.setClientId(oldClientId); // Not reported: the next client id is compared with the old one again.
					}
                }
        	}.start();
        }
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        LogUtils.info(TAG, "GETUI: onReceiveCommandResult = " + cmdMessage.getAction());
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
    	final String messageId = msg.getMessageId();
        LogUtils.info(TAG, "GETUI: onReceiveMessageData : " + messageId);
        String appid = msg.getAppid();
        String taskid = msg.getTaskId();
        byte[] payload = msg.getPayload();
        String pkg = msg.getPkgName();
        String cid = msg.getClientId();

        // sendFeedbackMessage
        boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageId, 90011);
        LogUtils.info(TAG, "call sendFeedbackMessage = " + (result ? "success" : "failed"));

        LogUtils.info(TAG,
        		"onReceiveMessageData -> "
        				+ "appid = " + appid
        				+ "\ntaskid = " + taskid
        				+ "\nmessageid = " + messageId
        				+ "\npkg = " + pkg
        				+ "\ncid = " + cid);

        if (payload == null) {
            LogUtils.error(TAG, "receiver payload = null");
        } else {
        	// Decodes with the platform default charset.
        	final String notify = new String(payload);
            LogUtils.info(TAG, "receiver payload = " + notify);
            try {
				final JSONObject json = new JSONObject(notify);
				String action = json.optString("action");
				// optString yields an empty string for a missing key, so payloads without "action"
				// or with any other value are dropped silently.
				if (action.equals("1")) {
					final String icon = json.optString("icon").trim();
					if (icon.toLowerCase().startsWith("http://")
							|| icon.toLowerCase().startsWith("https://")) {
						// The icon is downloaded off the callback thread. A 200 response with a
						// non-empty body is embedded as Base64 under "icondata". On any HTTP or
						// JSON failure, the JSON is still queued without "icondata".
						new Thread() {
			                @Override
			                public void run() {
			                	HttpFetcher http = new HttpFetcher();
			                	try {
			                		HttpResponse resp = http.get(icon);
			                		if (resp.getStatus().intValue() == 200 && resp.getContent().length > 0) {
			                			json.put("icondata", Base64.encodeToString(resp.getContent(), Base64.DEFAULT));
			                			LogUtils.info(TAG, "图片：" + json.getString("icondata"));
			                		}
			                	} catch (JSONException | IOException e) {
			                	}
			        			// The action is the package name joined directly to the suffix
			        			// with no separator. Receivers must match that exact string.
			        			Intent intent = new Intent(getPackageName() + "action_jiaoyou_message");
			        			intent.putExtra("action", 1);
			        			intent.putExtra("notify", json.toString());
			        			pendingIntents.add(intent);
			        			handler.sendEmptyMessage(10);
			                }
		            	}.start();
					} else {
	        			// Icons that are not URLs skip the download, and the raw payload text is
	        			// forwarded unchanged.
	        			Intent intent = new Intent(getPackageName() + "action_jiaoyou_message");
	        			intent.putExtra("action", 1);
	        			intent.putExtra("notify", notify);
	        			pendingIntents.add(intent);
	        			handler.sendEmptyMessage(10);
					}
				}
			} catch (JSONException e) {
				LogUtils.info(TAG, "GTTransmitMessage json error.");
			}
        }
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        LogUtils.info(TAG, "GETUI: onReceiveOnlineState = " + (online ? "online" : "offline"));
    }

    @Override
    public void onReceiveServicePid(Context context, int pid) {
        LogUtils.info(TAG, "GETUI: pid = " + pid);
    }

	private static final String TAG = "GTIntentService";

	/**
	 * Registration endpoint that receives the user id as suid and the push client id as gtuid.
	 */
	private final String serverUrl = "http://jy.service.example/wxpay/getuiuid.php";

	/**
	 * Static, so every service instance shares one queue. It is synchronized because background
	 * threads append while the handler removes.
	 */
	private static volatile List<Intent> pendingIntents = Collections.synchronizedList(new LinkedList<Intent>());

	/**
	 * Uptime in milliseconds of the last broadcast; zero until the first one.
	 */
	private static volatile long lastDispatchTime = 0;

	private Handler handler =  new Handler() {
		// 用一个带Loop的Handler来延迟处理过多的Notify
		private int intervalMillis = 5000;
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 10) {
				long now = SystemClock.uptimeMillis();
				// Strict comparison example: with three Intents queued at uptime 10000 and
				// lastDispatchTime 0, the first is sent at 10000. The delayed checks at 11000
				// through 15000 fail because 10000 is not less than now minus 5000, so the next is
				// sent at 16000.
				if (lastDispatchTime < now - intervalMillis) {
					lastDispatchTime = now;
					if (pendingIntents.size() > 0) {
						LogUtils.info(TAG, "time: " + lastDispatchTime + ", size: " + pendingIntents.size());
						Intent intent = pendingIntents.remove(0);
						// Restricting the broadcast to this package keeps other apps from
						// receiving it.
						intent.setPackage(getPackageName());
						sendBroadcast(intent);
					}
				}
			}
			// Re-posting while the queue is non-empty keeps draining after bursts without waiting
			// for a new push.
			if (pendingIntents.size() > 0) {
				sendEmptyMessageDelayed(10, 1000);
			}
		}
	};

	Handler mainHandler = new Handler(Looper.getMainLooper());

}
