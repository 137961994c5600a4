/*
 * Takes WeChat SDK callback intents, both at creation and when a running instance receives a new
 * one. Each intent goes to CocosNativeWechat only if the stored privacy consent check passes.
 * Every path then finishes the activity, so it never stays on screen.
 */
package com.alrorio.qyj.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cocos.game.privacy.CocosPrivacyAuthorizationStore;
import com.cocos.game.wechat.CocosNativeWechat;

/**
 * 微信 SDK 要求的固定回调入口。
 * <p>
 * 只在用户同意隐私协议后把回调 Intent 交给 CocosNativeWechat 处理，
 * 处理完毕后立即关闭页面。
 * </p>
 */
public class WXEntryActivity extends Activity {
    private static final String TAG = "QyjWXEntryActivity";

    private void handleWechatIntent(Intent intent) {
        if (!CocosPrivacyAuthorizationStore.isPrivacyAuthorized(this)) {
            Log.w(TAG, "用户未同意隐私协议，已忽略微信回调");
            finish();
            return;
        }

        try {
            CocosNativeWechat.handleIntent(this, intent);
        } catch (RuntimeException exception) {
            Log.e(TAG, "处理微信回调失败", exception);
        } finally {
            // In finally, so the page also closes when handling throws.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleWechatIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this callback rather than the
        // one that created the activity.
        setIntent(intent);
        handleWechatIntent(intent);
    }
}
