/*
 * Handles the push SDK's callbacks for received notifications, pass-through messages, opened
 * notifications and removed notifications. Each one only logs a fixed line under the QYJPush tag,
 * and none reads the title, summary, extras or message.
 */
package com.cocos.game.push;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;

public class QyjPushReceiver extends MessageReceiver {
    @Override
    public void onNotification(Context context, String title, String summary,
            Map<String, String> extras) {
        Log.i("QYJPush", "收到通知");
    }

    @Override
    public void onMessage(Context context, CPushMessage message) {
        Log.i("QYJPush", "收到透传消息");
    }

    @Override
    public void onNotificationOpened(Context context, String title,
            String summary, Map<String, String> extras) {
        Log.i("QYJPush", "通知已打开");
    }

    @Override
    public void onNotificationRemoved(Context context, String messageId) {
        Log.i("QYJPush", "通知已移除");
    }
}
