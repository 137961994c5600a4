/*
 * Wraps the NotificationChannel constructor; callers must run it on Android O or later.
 */
package com.cocos.game.push;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {
    public static NotificationChannel createChannel(String channelId, CharSequence channelName,
            int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }
}
