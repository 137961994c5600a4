/*
 * Reads three manifest meta-data strings once, the target activity class name and two policy URLs,
 * and keeps them in an object with no setters. load falls back to an all-empty config when the
 * package info can't be read, and getString trims each value found. Callers therefore test isEmpty
 * rather than null.
 */
package com.cocos.game.privacy;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 从 Manifest 合并的隐私启动配置。
 * Immutable config. Every missing or unreadable value becomes an empty string, never null.
 */
public final class CocosPrivacyAuthorizationConfig {
    private static final String TAG = "QYJPrivacyConfig";
    private static final String META_TARGET_ACTIVITY =
            "com.cocos.game.privacy.TARGET_ACTIVITY";

    private static final String META_PRIVACY_POLICY_URL =
            "com.cocos.game.privacy.PRIVACY_POLICY_URL";
    private static final String META_USER_AGREEMENT_URL =
            "com.cocos.game.privacy.USER_AGREEMENT_URL";

    @NonNull
    private final String privacyPolicyUrl;

    @NonNull
    private final String targetActivityName;

    @NonNull
    private final String userAgreementUrl;

    private CocosPrivacyAuthorizationConfig(
            @NonNull String targetActivityName,
            @NonNull String userAgreementUrl,
            @NonNull String privacyPolicyUrl) {
        this.targetActivityName = targetActivityName;
        this.userAgreementUrl = userAgreementUrl;
        this.privacyPolicyUrl = privacyPolicyUrl;
    }

    /** 读取可选 Manifest 值并移除两端空白。 */
    @NonNull
    private static String getString(@Nullable Bundle metaData, @NonNull String key) {
        if (metaData == null) return "";
        // Bundle.getString returns the default "" when the key is absent or holds a value that is
        // not a string, such as a number written in the manifest.
        final String value = metaData.getString(key, "");
        return value == null ? "" : value.trim();
    }

    /** 目标 Activity 和策略 URL 读取自 Manifest meta-data。 */
    @NonNull
    public static CocosPrivacyAuthorizationConfig load(@NonNull Context context) {
        final Bundle metaData;
        try {
            metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
        } catch (PackageManager.NameNotFoundException error) {
            Log.e(TAG, "读取隐私模块 Manifest 配置失败", error);
            // An all-empty config makes the activity show its missing-configuration toast instead
            // of launching.
            return new CocosPrivacyAuthorizationConfig("", "", "");
        }
        // Argument order follows the constructor, target, agreement, policy, which differs from
        // the field declaration order.
        return new CocosPrivacyAuthorizationConfig(
                getString(metaData, META_TARGET_ACTIVITY),
                getString(metaData, META_USER_AGREEMENT_URL),
                getString(metaData, META_PRIVACY_POLICY_URL));
    }

    /**
     * Never null; "" when unset, which still opens the policy page with an empty URI.
     */
    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    public String getTargetActivityName() {
        return targetActivityName;
    }

    public String getUserAgreementUrl() {
        return userAgreementUrl;
    }

}
