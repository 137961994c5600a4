/*
 * Hosts the game on the Cocos engine and passes its lifecycle on to thirteen native bridges. Each
 * bridge is initialized with this Activity after the engine's onCreate, and released in the same
 * order before the engine's onDestroy. Only a few bridges get the other callbacks: two hear
 * resume, two hear pause before the engine does, and three share every activity result. Permission
 * results go to the recorder, then to the image picker if the recorder returns false.
 */
package com.cocos.game;

import android.content.Intent;
import android.os.Bundle;

import com.cocos.game.alipay.CocosNativeAlipay;
import com.cocos.game.appupdate.CocosNativeAppUpdate;
import com.cocos.game.devicestatus.CocosNativeDeviceStatus;
import com.cocos.game.externalnavigation.CocosNativeExternalNavigation;
import com.cocos.game.haptics.CocosNativeHaptics;
import com.cocos.game.imagepicker.CocosNativeImagePicker;
import com.cocos.game.privacy.CocosNativePrivacyAuthorization;
import com.cocos.game.push.CocosNativePush;
import com.cocos.game.qq.CocosNativeQQ;
import com.cocos.game.recorder.CocosNativeRecorder;
import com.cocos.game.screenwakelock.CocosNativeScreenWakeLock;
import com.cocos.game.share.CocosNativeShare;
import com.cocos.game.wechat.CocosNativeWechat;
import com.cocos.lib.CocosActivity;

/**
 * 游戏主 Activity：隐私授权通过后由 CocosPrivacyAuthorizationActivity 启动。
 * Binds every native bridge to this Activity and forwards the lifecycle, activity results and
 * permission results that the bridges wait for.
 */
public class AppActivity extends CocosActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CocosNativePrivacyAuthorization.initialize(this);
        CocosNativeWechat.initialize(this);
        CocosNativeQQ.initialize(this);
        CocosNativeAlipay.initialize(this);
        CocosNativePush.initialize(this);
        CocosNativeShare.initialize(this);
        CocosNativeDeviceStatus.initialize(this);
        CocosNativeHaptics.initialize(this);
        CocosNativeExternalNavigation.initialize(this);
        CocosNativeScreenWakeLock.initialize(this);
        CocosNativeRecorder.initialize(this);
        CocosNativeImagePicker.initialize(this);
        CocosNativeAppUpdate.initialize(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only WeChat and app update are told of resume, and only after the engine has resumed.
        CocosNativeWechat.onActivityResume(this);
        CocosNativeAppUpdate.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        // These run before super.onPause, while the engine has not yet paused.
        CocosNativeWechat.onActivityPause(this);
        CocosNativeRecorder.onActivityPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Bridges are released in initialization order rather than in reverse, and all before
        // super.onDestroy.
        CocosNativePrivacyAuthorization.release(this);
        CocosNativeWechat.release(this);
        CocosNativeQQ.release(this);
        CocosNativeAlipay.release(this);
        CocosNativePush.release(this);
        CocosNativeShare.release(this);
        CocosNativeDeviceStatus.release(this);
        CocosNativeHaptics.release(this);
        CocosNativeExternalNavigation.release(this);
        CocosNativeScreenWakeLock.release(this);
        CocosNativeRecorder.release(this);
        CocosNativeImagePicker.release(this);
        CocosNativeAppUpdate.release(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches all three bridges whatever its request code, so each must ignore
        // codes it did not start; the share bridge is given only the code.
        CocosNativeQQ.onActivityResult(requestCode, resultCode, data);
        CocosNativeShare.onActivityResult(requestCode);
        CocosNativeImagePicker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The image picker gets the request code only when the recorder returns false; the grant
        // results go to the recorder alone.
        if (!CocosNativeRecorder.onRequestPermissionsResult(requestCode, grantResults)) {
            CocosNativeImagePicker.onRequestPermissionsResult(requestCode);
        }
    }
}
