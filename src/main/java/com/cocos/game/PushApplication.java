/*
 * Initializes the Alibaba push service once, when the application process is created.
 */
package com.cocos.game;

import android.app.Application;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

public class PushApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PushServiceFactory.init(this);
    }
}
