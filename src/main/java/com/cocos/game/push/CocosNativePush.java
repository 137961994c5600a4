/*
 * Bridges a script request to register for push and sends the result back to script. initialize
 * keeps the activity weakly and attaches one listener for qyj_push_request. Each request runs
 * register, which on the UI thread checks privacy consent, creates the notification channel, asks
 * for notification permission and starts SDK registration with a RegisterCallback carrying the
 * request id. Outcomes come back through respond as a qyj_push_response event on the game thread.
 */
package com.cocos.game.push;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.cocos.game.privacy.CocosPrivacyAuthorizationStore;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridgeWrapper;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class CocosNativePush {
    /**
     * Kept as one shared instance so removeScriptEventListener can match the same object that was
     * added.
     */
    private static final JsbBridgeWrapper.OnScriptEventListener LISTENER =
        CocosNativePush::register;
    private static WeakReference<Activity> activityReference = new WeakReference<>(null);

    public static void initialize(Activity activity) {
        activityReference = new WeakReference<>(activity);
        // Removing first stops a repeated initialize from attaching the listener twice.
        JsbBridgeWrapper.getInstance().removeScriptEventListener("qyj_push_request", LISTENER);
        JsbBridgeWrapper.getInstance().addScriptEventListener("qyj_push_request", LISTENER);
    }

    public static void release(Activity activity) {
        // 仅最新 Activity 可以清理桥接监听。
        if (activityReference.get() != activity) {
            return;
        }
        JsbBridgeWrapper.getInstance().removeScriptEventListener("qyj_push_request", LISTENER);
        activityReference.clear();
    }

    private static void register(String id) {
        Activity activity = activityReference.get();
        // The activity may have been collected or cleared by release; the request then gets an
        // error reply rather than none.
        if (activity == null) {
            respond(id, "", "推送注册时界面已关闭");
            return;
        }
        activity.runOnUiThread(() -> {
            if (!CocosPrivacyAuthorizationStore.isPrivacyAuthorized(activity)) {
                respond(id, "", "请先同意隐私协议");
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager =
                    activity.getSystemService(NotificationManager.class);
                NotificationChannel channel =
                    NotificationChannelFactory.createChannel(
                        "qyj_default",
                        "棋弈家通知",
                        NotificationManager.IMPORTANCE_DEFAULT
                    );
                manager.createNotificationChannel(channel);
            }
            // The permission request does not wait for the user's answer; registration below goes
            // ahead either way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7310);
            }
            CloudPushService service = PushServiceFactory.getCloudPushService();
            service.setLogLevel(0);
            service.register(
                activity.getApplicationContext(),
                new RegisterCallback(service, id)
            );
        });
    }

    static void respond(String id, String deviceId, String error) {
        try {
            JSONObject response = new JSONObject();
            response.put("id", id);
            // A null device id becomes an empty string so the field is always present.
            response.put("deviceId", deviceId == null ? "" : deviceId);
            response.put("error", error);
            // Serialized before the thread hop so only the finished string is passed to the game
            // thread.
            String payload = response.toString();
            CocosHelper.runOnGameThread(() ->
                JsbBridgeWrapper.getInstance().dispatchEventToScript(
                    "qyj_push_response", payload));
        } catch (JSONException exception) {
            Log.e("QYJPush", "推送响应序列化失败", exception);
        }
    }
}
