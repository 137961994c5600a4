/*
 * Stand-in for the Alibaba Cloud push SDK's CloudPushService (a push service, not served by the
 * package registries). There is no push server: registering gives this install a device id, made
 * once and kept in private preferences, and answers through the callback.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class CloudPushService {
    private static final String PREFERENCES_NAME = "alibaba_push_stub";
    private static final String DEVICE_ID_KEY = "device_id";

    private Context context;
    private String deviceId;

    public synchronized void attach(Context context) {
        this.context = context;
    }

    public void setLogLevel(int level) {
    }

    public void register(Context context, CommonCallback callback) {
        String registered;
        synchronized (this) {
            if (this.context == null) {
                registered = null;
            } else {
                SharedPreferences preferences =
                        this.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                registered = preferences.getString(DEVICE_ID_KEY, null);
                if (registered == null) {
                    registered = UUID.randomUUID().toString().replace("-", "");
                    preferences.edit().putString(DEVICE_ID_KEY, registered).commit();
                }
                deviceId = registered;
            }
        }
        if (registered == null) {
            callback.onFailed("NOT_INITIALIZED", "PushServiceFactory.init was not called");
            return;
        }
        callback.onSuccess("success");
    }

    public synchronized String getDeviceId() {
        return deviceId;
    }
}
