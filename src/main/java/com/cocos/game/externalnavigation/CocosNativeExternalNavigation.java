/*
 * Turns script requests into Android view intents that open a web page in a browser or an app's
 * page in a market app. Requests arrive as JSON on the JSB bridge and are checked for id, action
 * and data. They then move to the UI thread, where arguments are validated and intents are tried
 * in order until one starts. Every outcome after the id check is answered with one JSON response
 * event, posted to the game thread and carrying the request id. release acts only for the activity
 * that called initialize.
 */
package com.cocos.game.externalnavigation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridgeWrapper;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全局外部跳转 Android 实现，将远端 JSB 调用转换为系统浏览器或应用市场 Intent。
 *
 * <p><b>使用方式</b>：调用 {@link #initialize(Activity)} 接收事件，调用 {@link #release(Activity)} 释放。</p>
 * <p><b>注意事项</b>：回调通过 CocosHelper.runOnGameThread 回到 Cocos 线程派发。</p>
 */
public final class CocosNativeExternalNavigation {

    private static final String TAG = "QYJExternalNavigation";
    private static final String NAVIGATION_REQUEST_EVENT = "qyj_external_navigation_request";
    private static final String NAVIGATION_RESPONSE_EVENT = "qyj_external_navigation_response";
    /**
     * Requires two or more dot-separated parts, each starting with a letter: "com.example.app"
     * matches, while "app" and "1com.example" do not.
     */
    private static final Pattern PACKAGE_NAME_PATTERN =
            Pattern.compile("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$");
    /**
     * Market apps tried in this order, after any preferred market, each by restricting the intent
     * to that package.
     */
    private static final String[] COMMON_MARKET_PACKAGES = {
            "com.huawei.appmarket",
            "com.hihonor.appmarket",
            "com.xiaomi.market",
            "com.heytap.market",
            "com.oppo.market",
            "com.bbk.appstore",
            "com.tencent.android.qqdownloader",
            "com.lenovo.leos.appstore",
            "com.lenovo.leos.appstore.pad",
            "com.qihoo.appstore",
            "com.baidu.appsearch",
            "com.meizu.mstore",
            "com.sec.android.app.samsungapps",
            "com.android.vending",
    };
    /**
     * Codes written into errorCode of failed responses; successful responses carry 0.
     */
    private static final int ERROR_INVALID_ARGUMENT = 1001;
    private static final int ERROR_NO_HANDLER = 1002;

    /**
     * Held weakly so a finished activity can be collected; release compares against it to ignore
     * calls from other activities.
     */
    private static WeakReference<Activity> activityReference = new WeakReference<>(null);

    private CocosNativeExternalNavigation() {
    }

    /**
     * 注册 JSB 监听。
     *
     * @param activity 当前主 Activity。
     */
    public static void initialize(Activity activity) {
        activityReference = new WeakReference<>(activity);
        JsbBridgeWrapper jsbBridge = JsbBridgeWrapper.getInstance();
        // Removing first keeps repeated initialize calls from attaching the listener twice.
        jsbBridge.removeScriptEventListener(NAVIGATION_REQUEST_EVENT, NAVIGATION_REQUEST_LISTENER);
        jsbBridge.addScriptEventListener(NAVIGATION_REQUEST_EVENT, NAVIGATION_REQUEST_LISTENER);
    }

    /**
     * 移除 JSB 监听；仅当传入的 Activity 与初始化时相同时生效。
     *
     * @param activity 当前主 Activity。
     */
    public static void release(Activity activity) {
        // A late release from an older activity leaves a newer activity's registration in place.
        if (activityReference.get() != activity) {
            return;
        }
        activityReference.clear();
        JsbBridgeWrapper.getInstance().removeScriptEventListener(
                NAVIGATION_REQUEST_EVENT, NAVIGATION_REQUEST_LISTENER);
    }

    /**
     * Stored once so add and remove receive the same listener instance.
     */
    private static final JsbBridgeWrapper.OnScriptEventListener NAVIGATION_REQUEST_LISTENER =
            CocosNativeExternalNavigation::handleBridgeRequest;

    private static void handleBridgeRequest(String requestMessage) {
        JSONObject request;
        try {
            request = new JSONObject(requestMessage);
        } catch (JSONException exception) {
            Log.e(TAG, "外部跳转请求不是合法 JSON", exception);
            return;
        }
        String action = request.optString("action", "");
        String requestId = request.optString("id", "");
        JSONObject payload = request.optJSONObject("data");
        if (requestId.isEmpty()) {
            Log.e(TAG, "外部跳转请求缺少 id");
            return;
        }
        // A missing action or a data value that is not a JSON object gets error 1001 instead of
        // being dropped.
        if (action.isEmpty() || payload == null) {
            dispatchError(requestId, ERROR_INVALID_ARGUMENT, "外部跳转请求缺少 action 或 data");
            return;
        }
        Activity activity = activityReference.get();
        if (activity == null || activity.isFinishing()) {
            dispatchError(requestId, ERROR_NO_HANDLER, "Android 主 Activity 当前不可用");
            return;
        }
        // The activity is captured now and the intents are started on the UI thread; the response
        // itself is still posted to the game thread.
        activity.runOnUiThread(() -> performAction(activity, action, requestId, payload));
    }

    /**
     * Unknown actions are rejected here, on the UI thread, with error 1001 naming the action.
     */
    private static void performAction(
            Activity activity,
            String action,
            String requestId,
            JSONObject payload) {
        if ("openBrowser".equals(action)) {
            openBrowser(activity, requestId, payload);
            return;
        }
        if ("openAppStore".equals(action)) {
            openAppStore(activity, requestId, payload);
            return;
        }
        dispatchError(requestId, ERROR_INVALID_ARGUMENT,
                "Android 外部跳转桥不支持接口 " + action);
    }

    private static void openBrowser(
            Activity activity,
            String requestId,
            JSONObject payload) {
        // The url must pass parseHttpUri; the success response echoes the parsed URI as a string.
        Uri url = parseHttpUri(payload.optString("url", ""));
        if (url == null) {
            dispatchError(requestId, ERROR_INVALID_ARGUMENT,
                    "浏览器 URL 必须是有效的 http 或 https 地址");
            return;
        }
        // The browsable category limits handlers to those that accept links from a browser
        // context.
        if (!startExternalActivity(activity, url, "", true)) {
            dispatchError(requestId, ERROR_NO_HANDLER, "当前设备没有可打开网页的浏览器");
            return;
        }
        dispatchSuccess(requestId, "browser", url.toString());
    }

    private static void openAppStore(
            Activity activity,
            String requestId,
            JSONObject payload) {
        // An empty or absent id falls back to this app's own package, so the request opens this
        // app's own market page.
        String appIdentifier = payload.optString("androidApplicationId", "").trim();
        if (appIdentifier.isEmpty()) {
            appIdentifier = activity.getPackageName();
        }
        if (!isPackageName(appIdentifier)) {
            dispatchError(requestId, ERROR_INVALID_ARGUMENT, "Android 应用包名格式无效");
            return;
        }

        String preferredPackage =
                payload.optString("androidPreferredMarketPackage", "").trim();
        // The preferred market is optional, but when given it must still match the package
        // pattern.
        if (!preferredPackage.isEmpty() && !isPackageName(preferredPackage)) {
            dispatchError(requestId, ERROR_INVALID_ARGUMENT, "Android 首选应用市场包名格式无效");
            return;
        }
        String fallbackUrlText = payload.optString("fallbackUrl", "").trim();
        Uri fallbackUrl = fallbackUrlText.isEmpty() ? null : parseHttpUri(fallbackUrlText);
        if (!fallbackUrlText.isEmpty() && fallbackUrl == null) {
            dispatchError(requestId, ERROR_INVALID_ARGUMENT,
                    "应用市场回退 URL 必须是有效的 http 或 https 地址");
            return;
        }

        Uri marketUri = new Uri.Builder()
                .scheme("market")
                .authority("details")
                .appendQueryParameter("id", appIdentifier)
                .build();
        // A LinkedHashSet keeps the preferred market first and drops it from its later list
        // position, so no market is tried twice.
        Set<String> marketPackages = new LinkedHashSet<>();
        if (!preferredPackage.isEmpty()) {
            marketPackages.add(preferredPackage);
        }
        Collections.addAll(marketPackages, COMMON_MARKET_PACKAGES);
        for (String marketPackage : marketPackages) {
            // The first market that starts wins, and its package name is reported as the target.
            if (startExternalActivity(activity, marketUri, marketPackage, false)) {
                dispatchSuccess(requestId, marketPackage, marketUri.toString());
                return;
            }
        }
        // Without a package restriction the system picks any handler for the market URI.
        if (startExternalActivity(activity, marketUri, "", false)) {
            dispatchSuccess(requestId, "system-market", marketUri.toString());
            return;
        }
        // The browser fallback is tried last and only when a fallback URL was supplied.
        if (fallbackUrl != null
                && startExternalActivity(activity, fallbackUrl, "", true)) {
            dispatchSuccess(requestId, "browser-fallback", fallbackUrl.toString());
            return;
        }
        dispatchError(requestId, ERROR_NO_HANDLER,
                "当前设备没有可用的应用市场或浏览器回退地址");
    }

    private static boolean isPackageName(String value) {
        return PACKAGE_NAME_PATTERN.matcher(value).matches();
    }

    private static Uri parseHttpUri(String value) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) {
            return null;
        }
        Uri uri = Uri.parse(text);
        String scheme = uri.getScheme();
        if ((!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
                || uri.getHost() == null || uri.getHost().isEmpty()) {
            return null;
        }
        return uri;
    }

    /**
     * An empty packageName means no package restriction. The result is true once startActivity
     * returns, and false only for the two caught exceptions.
     */
    private static boolean startExternalActivity(
            Activity activity,
            Uri uri,
            String packageName,
            boolean browsableOnly) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (browsableOnly) {
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
        }
        if (!packageName.isEmpty()) {
            intent.setPackage(packageName);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException exception) {
            return false;
        }
    }

    /**
     * target is a market package, "system-market", "browser" or "browser-fallback"; url is the URI
     * that was opened.
     */
    private static void dispatchSuccess(
            String requestId,
            String routeName,
            String resolvedUrl) {
        JSONObject data = new JSONObject();
        putJson(data, "target", routeName);
        putJson(data, "url", resolvedUrl);
        dispatchResponse(requestId, true, 0, null, data);
    }

    private static void dispatchError(String requestId, int errorCode, String errorMessage) {
        dispatchResponse(requestId, false, errorCode, errorMessage, null);
    }

    /**
     * Same envelope on success and error: id, success, errorCode, errorStr (JSON null on success)
     * and data (an empty object on error).
     */
    private static void dispatchResponse(String requestId, boolean success, int errorCode,
                                         String errorMessage, JSONObject data) {
        JSONObject response = new JSONObject();
        putJson(response, "id", requestId);
        putJson(response, "success", success);
        putJson(response, "errorCode", errorCode);
        putJson(response, "errorStr", errorMessage == null ? JSONObject.NULL : errorMessage);
        putJson(response, "data", data == null ? new JSONObject() : data);
        String responseJson = response.toString();
        CocosHelper.runOnGameThread(() ->
                JsbBridgeWrapper.getInstance().dispatchEventToScript(
                        NAVIGATION_RESPONSE_EVENT, responseJson));
    }

    /**
     * A JSONException is logged and swallowed, so the key is left out and the response is still
     * sent.
     */
    private static void putJson(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException exception) {
            Log.e(TAG, "构造外部跳转响应 JSON 失败", exception);
        }
    }
}
