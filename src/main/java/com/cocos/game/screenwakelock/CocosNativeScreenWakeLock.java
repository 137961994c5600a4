/*
 * Bridges script requests that turn the Android keep-screen-on window flag on or off, and answers
 * each request that carries an id with a JSON response on the game thread. initialize stores the
 * Activity weakly and registers the listener. handleBridgeRequest validates the request and checks
 * the Activity, then moves to the UI thread, where setKeepScreenOn changes the flag and reports
 * success. Failures found before that move are reported through dispatchError. release undoes
 * initialize, but only for the Activity that was registered.
 */
package com.cocos.game.screenwakelock;

import android.app.Activity;
import android.util.Log;
import android.view.WindowManager;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridgeWrapper;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class CocosNativeScreenWakeLock {
    /** 屏幕常亮请求事件。 */
    private static final String REQUEST_EVENT = "qyj_screen_wake_lock_request";

    /** 屏幕常亮响应事件。 */
    private static final String RESPONSE_EVENT = "qyj_screen_wake_lock_response";

    /** 请求结构或参数不符合契约。 */
    private static final int ERROR_INVALID_ARGUMENT = 1001;

    /** 当前 Android 窗口不可用。 */
    private static final int ERROR_PLATFORM_UNAVAILABLE = 1002;

    /** 屏幕常亮日志标签。 */
    private static final String TAG = "QYJScreenWakeLock";

    /** 保存弱引用，避免静态桥接对象阻止 Activity 回收。 */
    private static WeakReference<Activity> activityReference = new WeakReference<>(null);

    /** JSB 桥接请求监听器。 */
    private static final JsbBridgeWrapper.OnScriptEventListener REQUEST_LISTENER =
            CocosNativeScreenWakeLock::handleBridgeRequest;

    /** 阻止工具类被实例化。 */
    private CocosNativeScreenWakeLock() {
    }

    /**
     * 构造统一错误响应并投递到游戏线程。
     * @param requestId 请求 ID。
     * @param errorCode 错误码。
     * @param errorStr 错误原因。
     */
    private static void dispatchError(String requestId, int errorCode, String errorStr) {
        dispatchResponse(requestId, false, errorCode, errorStr, null);
    }

    /**
     * 构造统一响应并投递到游戏线程。
     * @param requestId 请求 ID。
     * @param success 是否成功。
     * @param errorCode 错误码；成功时为 0。
     * @param errorStr 错误原因；成功时为 null。
     * @param data 成功负载。
     */
    private static void dispatchResponse(
            String requestId,
            boolean success,
            int errorCode,
            String errorStr,
            JSONObject data
    ) {
        final JSONObject response = new JSONObject();
        putJson(response, "id", requestId);
        putJson(response, "success", success);
        putJson(response, "errorCode", errorCode);
        // JSONObject.NULL keeps "errorStr" present as a JSON null, because putting a plain null
        // would remove the key. An absent payload becomes {}, so "data" is always an object.
        putJson(response, "errorStr", errorStr == null ? JSONObject.NULL : errorStr);
        putJson(response, "data", data == null ? new JSONObject() : data);
        final String responseJson = response.toString();
        CocosHelper.runOnGameThread(() -> JsbBridgeWrapper.getInstance()
                .dispatchEventToScript(RESPONSE_EVENT, responseJson));
    }

    /**
     * 处理脚本发来的屏幕常亮请求。
     * @param requestJson 请求 JSON。
     */
    private static void handleBridgeRequest(final String requestJson) {
        final JSONObject request;
        try {
            request = new JSONObject(requestJson);
        } catch (JSONException exception) {
            Log.e(TAG, "屏幕常亮请求不是合法 JSON", exception);
            // Malformed JSON, and below a missing id, get only a log line, because without an id
            // the script has nothing to match a response to.
            return;
        }

        // optString coerces non-string values, so a numeric id 7 becomes "7". A missing id becomes
        // "" and is rejected next.
        final String requestId = request.optString("id", "");
        final String action = request.optString("action", "");
        final JSONObject data = request.optJSONObject("data");
        if (requestId.isEmpty()) {
            Log.e(TAG, "屏幕常亮请求缺少 id");
            return;
        }
        if (!"setEnabled".equals(action) || data == null) {
            dispatchError(requestId, ERROR_INVALID_ARGUMENT, "屏幕常亮请求缺少 setEnabled 动作或 data");
            return;
        }
        final Object enabledObject = data.opt("enabled");
        // The value must be a real JSON boolean: {"enabled":"true"} or {"enabled":1} fails with
        // ERROR_INVALID_ARGUMENT.
        if (!(enabledObject instanceof Boolean)) {
            dispatchError(requestId, ERROR_INVALID_ARGUMENT, "屏幕常亮 enabled 必须是布尔值");
            return;
        }

        final Activity activity = activityReference.get();
        // Checked before posting, so an absent or finishing Activity is reported as
        // ERROR_PLATFORM_UNAVAILABLE and its window is never touched.
        if (activity == null || activity.isFinishing()) {
            dispatchError(requestId, ERROR_PLATFORM_UNAVAILABLE, "Android 主 Activity 当前不可用");
            return;
        }
        final boolean enabled = (boolean) enabledObject;
        // The window flag is changed on the Activity's UI thread, and the response is sent from
        // there only after the flag call returns.
        activity.runOnUiThread(() -> setKeepScreenOn(activity, requestId, enabled));
    }

    /**
     * 安装屏幕常亮桥接。
     * @param activity Cocos 主 Activity。
     */
    public static void initialize(Activity activity) {
        activityReference = new WeakReference<>(activity);
        final JsbBridgeWrapper bridge = JsbBridgeWrapper.getInstance();
        // Removing before adding means a repeated initialize, such as for a recreated Activity,
        // leaves one registration rather than two.
        bridge.removeScriptEventListener(REQUEST_EVENT, REQUEST_LISTENER);
        bridge.addScriptEventListener(REQUEST_EVENT, REQUEST_LISTENER);
    }

    /**
     * 向 JSONObject 写入字段，写入失败时记录日志。
     * @param object 目标对象。
     * @param key 字段名。
     * @param value 字段值。
     */
    private static void putJson(final JSONObject object, final String key, final Object value) {
        try {
            // A failed put is only logged and leaves that field out; the response is still sent.
            object.put(key, value);
        } catch (final JSONException exception) {
            Log.e(TAG, "构造屏幕常亮响应 JSON 失败", exception);
        }
    }

    /**
     * 清理屏幕常亮桥接。
     * @param activity 正在销毁的 Cocos 主 Activity。
     */
    public static void release(Activity activity) {
        // Only the Activity passed to the latest initialize may tear down. A late release from an
        // older Activity returns without touching the newer registration.
        if (activityReference.get() != activity) {
            return;
        }
        activityReference.clear();
        JsbBridgeWrapper.getInstance().removeScriptEventListener(REQUEST_EVENT, REQUEST_LISTENER);
    }

    /**
     * 在 Android UI 线程更新屏幕常亮标志。
     * @param activity 当前 Activity。
     * @param requestId 请求 ID。
     * @param enabled 是否开启。
     */
    private static void setKeepScreenOn(
            final Activity activity,
            final String requestId,
            final boolean enabled
    ) {
        if (enabled) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        final JSONObject data = new JSONObject();
        putJson(data, "enabled", enabled);
        // Always reports success, with data {"enabled": true} or {"enabled": false} echoing the
        // value just applied.
        dispatchResponse(requestId, true, 0, null, data);
    }
}
