/*
 * Bridges privacy-consent requests from the Cocos script side to native storage. A JSON request
 * arrives on the request event, handleBridgeRequest validates its id, action and data, then moves
 * to the UI thread of the activity kept in a weak reference, where performAction reads or writes
 * consent through CocosPrivacyAuthorizationStore. Each reply, success or error, is built by
 * dispatchResponse and sent on the game thread under the response event with the request id so the
 * script can match it. initialize registers the listener for an activity, and release undoes it
 * only for that same activity.
 */
package com.cocos.game.privacy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cocos.game.imagepicker.CocosNativeImagePicker;
import com.cocos.game.recorder.CocosNativeRecorder;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridgeWrapper;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/** 游戏 Activity 使用的隐私授权桥，处理 Cocos 发来的授权状态读取与修改请求。 */
public final class CocosNativePrivacyAuthorization {
    /** JavaScript 发起单次隐私授权状态读取或修改请求。 */
    private static final String PRIVACY_REQUEST_EVENT = "qyj_privacy_authorization_request";
    /** Native 返回该隐私授权字段的读取或修改结果。 */
    private static final String PRIVACY_RESPONSE_EVENT = "qyj_privacy_authorization_response";
    /** 隐私桥错误日志标签。 */
    private static final String TAG = "QYJPrivacy";
    /** 隐私桥请求参数校验错误码。 */
    private static final int ERROR_INVALID_ARGUMENT = 1001;
    /** 隐私授权状态持久化错误码。 */
    private static final int ERROR_PERSISTENCE_FAILED = 1002;

    /** 当前游戏 Activity，用于在 UI 线程执行请求。 */
    private static WeakReference<Activity> activityReference = new WeakReference<>(null);

    /**
     * One shared listener instance, so the remove and add calls in initialize refer to the same
     * object and it is never registered twice.
     */
    private static final JsbBridgeWrapper.OnScriptEventListener PRIVACY_REQUEST_LISTENER = message -> {
        // JSB 线程只解析请求并转交 UI 线程。
        handleBridgeRequest(message);
    };

    private CocosNativePrivacyAuthorization() {}

    /** 构造 Native 隐私授权状态。 */
    private static JSONObject authorizationData(@NonNull Context context) {
        // configured lets the script tell a state that was never saved apart from a saved refusal,
        // since authorized is false in both.
        JSONObject data = new JSONObject();
        putJson(data, "authorized", isPrivacyAuthorized(context));
        putJson(data, "configured", hasPrivacyAuthorizationSetting(context));
        return data;
    }

    /** 把 Native 处理错误返回给 Cocos 侧调用方。 */
    private static void dispatchError(@NonNull String requestId, int errorCode, @NonNull String errorMessage) {
        dispatchResponse(requestId, false, errorCode, errorMessage, null);
    }

    /** 在游戏线程通过响应事件回传结果。 */
    private static void dispatchResponse(
            @NonNull String requestId,
            boolean success,
            int errorCode,
            @Nullable String errorMessage,
            @Nullable JSONObject data) {
        JSONObject response = new JSONObject();
        putJson(response, "id", requestId);
        putJson(response, "success", success);
        putJson(response, "errorCode", errorCode);
        // JSONObject.NULL keeps errorStr present as a JSON null; putting a Java null would remove
        // the key.
        putJson(response, "errorStr", errorMessage == null ? JSONObject.NULL : errorMessage);
        // data is always an object, empty on errors, so the script need not check for its absence.
        putJson(response, "data", data == null ? new JSONObject() : data);
        // Serialized before posting, so the game-thread task only carries a finished string.
        final String responseJSON = response.toString();
        CocosHelper.runOnGameThread(() -> JsbBridgeWrapper.getInstance()
                .dispatchEventToScript(PRIVACY_RESPONSE_EVENT, responseJSON));
    }

    /** 返回成功结果时携带最新隐私授权状态。 */
    private static void dispatchSuccess(@NonNull String requestId, @NonNull JSONObject data) {
        dispatchResponse(requestId, true, 0, null, data);
    }

    /** 解析隐私授权事件载荷，并用事件请求 id 关联响应。 */
    private static void handleBridgeRequest(@Nullable String requestJSON) {
        final JSONObject request;
        try {
            request = new JSONObject(requestJSON);
        } catch (JSONException error) {
            Log.e(TAG, "隐私授权请求不是合法 JSON", error);
            // Invalid JSON has no readable id, so no reply can be matched; it is only logged.
            return;
        }
        final String action = request.optString("action", "");
        final String requestId = request.optString("id", "");
        final JSONObject data = request.optJSONObject("data");
        // Without an id a reply could not be matched either, so the request is dropped.
        if (requestId.isEmpty()) {
            Log.e(TAG, "隐私授权请求缺少 id");
            return;
        }
        // From here on every failure is answered with an error keyed by the id.
        if (action.isEmpty() || data == null) {
            dispatchError(requestId, ERROR_INVALID_ARGUMENT, "隐私授权请求缺少 action 或 data");
            return;
        }
        final Activity activity = activityReference.get();
        // No live activity: answered with error 1002 rather than queueing work on a missing or
        // finishing page.
        if (activity == null || activity.isFinishing()) {
            dispatchError(requestId, ERROR_PERSISTENCE_FAILED, "Android 主 Activity 当前不可用");
            return;
        }
        // Runs on the UI thread because revocation may cancel a dialog owned by this activity.
        activity.runOnUiThread(() -> performAction(activity, action, requestId, data));
    }

    /** 是否已保存过隐私授权设置。 */
    public static boolean hasPrivacyAuthorizationSetting(@NonNull Context context) {
        return CocosPrivacyAuthorizationStore.hasPrivacyAuthorizationSetting(context);
    }

    /** 安装适用于本次 Activity 生命周期的单次请求监听器。 */
    public static void initialize(@NonNull Activity activity) {
        // Replaces any earlier activity; removing before adding keeps one registration when
        // initialize runs again for a recreated activity.
        activityReference = new WeakReference<>(activity);
        JsbBridgeWrapper wrapper = JsbBridgeWrapper.getInstance();
        wrapper.removeScriptEventListener(PRIVACY_REQUEST_EVENT, PRIVACY_REQUEST_LISTENER);
        wrapper.addScriptEventListener(PRIVACY_REQUEST_EVENT, PRIVACY_REQUEST_LISTENER);
    }

    /** 读取已保存的隐私授权状态。 */
    public static boolean isPrivacyAuthorized(@NonNull Context context) {
        return CocosPrivacyAuthorizationStore.isPrivacyAuthorized(context);
    }

    /** 执行具体的隐私授权读取或修改动作，并把结果发回 Cocos。 */
    private static void performAction(
            @NonNull Activity activity,
            @NonNull String action,
            @NonNull String requestId,
            @NonNull JSONObject data) {
        if ("getAuthorization".equals(action)) {
            dispatchSuccess(requestId, authorizationData(activity));
            return;
        }
        if ("setAuthorization".equals(action)) {
            // opt returns the raw value, so a string "true" or the number 1 fails the instanceof
            // check instead of being coerced.
            final Object value = data.opt("authorized");
            if (!(value instanceof Boolean)) {
                dispatchError(requestId, ERROR_INVALID_ARGUMENT, "隐私授权 authorized 必须是布尔值");
                return;
            }
            final boolean authorized = (Boolean) value;
            // If saving fails, no revocation runs and the caller gets error 1002.
            if (!setPrivacyAuthorized(activity, authorized)) {
                dispatchError(requestId, ERROR_PERSISTENCE_FAILED, "保存 Android 隐私授权配置失败");
                return;
            }
            // Revoking consent also cancels any open media dialog, whose callback gets the cancel
            // message, and revokes recorder and image picker authorization; granting only saves.
            if (!authorized) {
                CocosMediaAuthorization.cancelPending(activity);
                CocosNativeRecorder.revokeAuthorization();
                CocosNativeImagePicker.revokeAuthorization();
            }
            // The reply reflects state read back after the write.
            dispatchSuccess(requestId, authorizationData(activity));
            return;
        }
        dispatchError(requestId, ERROR_INVALID_ARGUMENT, "Android 隐私授权桥不支持接口 " + action);
    }

    /** 写入 JSON 字段，失败时只记录日志。 */
    private static void putJson(@NonNull JSONObject object, @NonNull String key, @NonNull Object value) {
        try {
            // A failed put leaves that field out; the response is still sent.
            object.put(key, value);
        } catch (JSONException error) {
            Log.e(TAG, "构造隐私授权响应 JSON 失败", error);
        }
    }

    /** 释放当前 Activity：取消未完成的说明弹层并移除请求监听器。 */
    public static void release(@NonNull Activity activity) {
        // A release from an older activity after a newer one initialized is ignored, so it cannot
        // remove the newer registration.
        if (activityReference.get() != activity) return;
        CocosMediaAuthorization.cancelPending(activity);
        activityReference.clear();
        JsbBridgeWrapper.getInstance()
                .removeScriptEventListener(PRIVACY_REQUEST_EVENT, PRIVACY_REQUEST_LISTENER);
    }

    /** 保存隐私授权状态。 */
    public static boolean setPrivacyAuthorized(@NonNull Context context, boolean authorized) {
        return CocosPrivacyAuthorizationStore.setPrivacyAuthorized(context, authorized);
    }

}
