/*
 * Carries a script request id through push registration, which runs asynchronously, and reports
 * the result back through CocosNativePush.respond.
 */
package com.cocos.game.push;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

class RegisterCallback implements CommonCallback {
    final CloudPushService service;
    final String id;

    RegisterCallback(CloudPushService service, String id) {
        this.service = service;
        this.id = id;
    }

    @Override
    public void onSuccess(String response) {
        // A success with a null or empty device id is still reported as an error.
        String deviceId = service.getDeviceId();
        CocosNativePush.respond(
            id,
            deviceId,
            deviceId == null || deviceId.isEmpty() ? "阿里云推送未返回 DeviceId" : ""
        );
    }

    @Override
    public void onFailed(String errorCode, String errorMessage) {
        // Failure replies carry an empty device id and the SDK's code and message.
        CocosNativePush.respond(
            id,
            "",
            "阿里云推送注册失败：" + errorCode + " " + errorMessage
        );
    }
}
