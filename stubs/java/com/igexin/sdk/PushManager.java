package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the Getui push SDK's PushManager (stubs/: no registry serves the SDK). It plays the
 * SDK on the phone: after initialize the phone has a client id that stays the same across starts,
 * and once a push service is registered the id is handed to it by starting that service.
 */
public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private Context initializedApp;
    private Class<? extends GTIntentService> serviceClass;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Class userServiceClass) {
        initializedApp = context.getApplicationContext();
        handOverClientId(context);
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> serviceClass) {
        this.serviceClass = serviceClass;
        handOverClientId(context);
    }

    /**
     * Only logs, and reports whether initialize ran with the same application; Getui sends this
     * feedback to its servers.
     */
    public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
        boolean initialized = isInitialized(context);
        Log.i("PushManager", "feedback " + actionId + " for task " + taskId + ", message " + messageId + ": " + initialized);
        return initialized;
    }

    private boolean isInitialized(Context context) {
        return initializedApp != null && initializedApp == context.getApplicationContext();
    }

    private void handOverClientId(Context context) {
        if (!isInitialized(context) || serviceClass == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("getui_sdk", Context.MODE_PRIVATE);
        String clientId = prefs.getString("clientid", null);
        if (clientId == null) {
            // Made up on the phone in this stub, whereas Getui's client id is assigned by Getui's
            // servers.
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("clientid", clientId).apply();
        }
        context.startService(new Intent(context, serviceClass).putExtra(GTIntentService.EXTRA_CLIENT_ID, clientId));
    }
}
