/*
 * Stand-in for the QQ SDK's Tencent entry point (a sign-in service, not served by the package
 * registries). As with the real SDK, a call starts QQ's screen for a result, and QQ's answer comes
 * back through onActivityResultData: a cancelled result, an error code, or the JSON that QQ
 * returned. With QQ absent, login cannot start and shares fail at once.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    /** The actions of QQ's screens that the calls below start. */
    public static final String ACTION_LOGIN = "com.tencent.mobileqq.stub.LOGIN";
    public static final String ACTION_SHARE = "com.tencent.mobileqq.stub.SHARE";
    /** What QQ puts in its result: an error code (0 when none), its message, and the JSON reply. */
    public static final String EXTRA_ERROR_CODE = "key_error_code";
    public static final String EXTRA_ERROR_MESSAGE = "key_error_msg";
    public static final String EXTRA_RESPONSE = "key_response";
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;

    private static boolean permissionGranted;

    private final String appId;
    private String openId;
    private String accessToken;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context, String authorities) {
        return appId == null || appId.isEmpty() ? null : new Tencent(appId);
    }

    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(ACTION_LOGIN).putExtra("scope", scope);
        return start(activity, intent, REQUEST_LOGIN) ? 0 : -1;
    }

    public void shareToQQ(Activity activity, Bundle parameters, IUiListener listener) {
        share(activity, parameters, listener, REQUEST_QQ_SHARE);
    }

    public void shareToQzone(Activity activity, Bundle parameters, IUiListener listener) {
        share(activity, parameters, listener, REQUEST_QZONE_SHARE);
    }

    public void publishToQzone(Activity activity, Bundle parameters, IUiListener listener) {
        share(activity, parameters, listener, REQUEST_QZONE_SHARE);
    }

    public static boolean onActivityResultData(
            int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
            return true;
        }
        if (data == null) {
            listener.onError(new UiError(-6, "QQ 没有返回结果", null));
            return true;
        }
        int errorCode = data.getIntExtra(EXTRA_ERROR_CODE, 0);
        if (errorCode != 0) {
            listener.onError(new UiError(errorCode, data.getStringExtra(EXTRA_ERROR_MESSAGE), null));
            return true;
        }
        String response = data.getStringExtra(EXTRA_RESPONSE);
        try {
            listener.onComplete(new JSONObject(response == null ? "{}" : response));
        } catch (JSONException exception) {
            listener.onError(new UiError(-4, "QQ 返回的结果不是 JSON", response));
        }
        return true;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
    }

    private void share(Activity activity, Bundle parameters, IUiListener listener, int requestCode) {
        Intent intent = new Intent(ACTION_SHARE).putExtras(parameters);
        if (!start(activity, intent, requestCode)) {
            listener.onError(new UiError(-6, "QQ 未安装或无法打开", null));
        }
    }

    private boolean start(Activity activity, Intent intent, int requestCode) {
        if (!permissionGranted) {
            return false;
        }
        try {
            activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            intent.setPackage(QQ_PACKAGE).putExtra("app_id", appId);
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (PackageManager.NameNotFoundException | ActivityNotFoundException exception) {
            return false;
        }
    }
}
