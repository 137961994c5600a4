/*
 * Stand-in for the Alibaba Cloud push SDK's MessageReceiver (a push service, not served by the
 * package registries). The push events arrive as broadcasts with the actions below (the app's
 * manifest lists them for its receiver) and are handed to the matching callback.
 */
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands each broadcast to the callback that matches its action, passing the title, summary and
 * string extras as a map, and ignores other actions. The message callback gets an empty
 * CPushMessage with nothing from the intent, unlike the SDK, whose message carries the pushed
 * content.
 */
public abstract class MessageReceiver extends BroadcastReceiver {
    public static final String ACTION_NOTIFICATION = "com.alibaba.sdk.android.push.stub.NOTIFICATION";
    public static final String ACTION_MESSAGE = "com.alibaba.sdk.android.push.stub.MESSAGE";
    public static final String ACTION_NOTIFICATION_OPENED =
            "com.alibaba.sdk.android.push.stub.NOTIFICATION_OPENED";
    public static final String ACTION_NOTIFICATION_REMOVED =
            "com.alibaba.sdk.android.push.stub.NOTIFICATION_REMOVED";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SUMMARY = "summary";
    public static final String EXTRA_MESSAGE_ID = "messageId";
    /** A Bundle of string extras. */
    public static final String EXTRA_EXTRAS = "extras";

    public abstract void onNotification(Context context, String title, String summary,
            Map<String, String> extras);

    public abstract void onMessage(Context context, CPushMessage message);

    public abstract void onNotificationOpened(Context context, String title, String summary,
            Map<String, String> extras);

    public abstract void onNotificationRemoved(Context context, String messageId);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String title = intent.getStringExtra(EXTRA_TITLE);
        String summary = intent.getStringExtra(EXTRA_SUMMARY);
        if (ACTION_NOTIFICATION.equals(action)) {
            onNotification(context, title, summary, extras(intent));
        } else if (ACTION_MESSAGE.equals(action)) {
            onMessage(context, new CPushMessage());
        } else if (ACTION_NOTIFICATION_OPENED.equals(action)) {
            onNotificationOpened(context, title, summary, extras(intent));
        } else if (ACTION_NOTIFICATION_REMOVED.equals(action)) {
            onNotificationRemoved(context, intent.getStringExtra(EXTRA_MESSAGE_ID));
        }
    }

    private static Map<String, String> extras(Intent intent) {
        Map<String, String> map = new HashMap<>();
        Bundle bundle = intent.getBundleExtra(EXTRA_EXTRAS);
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                map.put(key, bundle.getString(key));
            }
        }
        return map;
    }
}
