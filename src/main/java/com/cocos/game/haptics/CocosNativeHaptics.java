/*
 * Receives vibration requests from Cocos script as JSON on a bridge event, checks them, and
 * answers every request that has an id with a JSON response event on the game thread. initialize
 * stores the Activity weakly and registers one shared listener, and release undoes both.
 * handleBridgeRequest checks the fields and their ranges, then posts vibrate to the UI thread,
 * which picks the Vibrator and the call that fit the running Android version. After the id check,
 * every path ends in dispatchResponse, directly or through dispatchError.
 */
package com.cocos.game.haptics;

import android.app.Activity;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridgeWrapper;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统震动适配层，负责校验 Cocos 桥接请求并调用系统 Vibrator。
 */
public final class CocosNativeHaptics {

    private static final String REQUEST_EVENT = "qyj_haptics_request";
    private static final String RESPONSE_EVENT = "qyj_haptics_response";
    private static final String TAG = "QYJHaptics";
    /**
     * Used for a wrong action, missing data, or a duration or amplitude out of range; 1002 covers
     * an unavailable Activity, device or strength control.
     */
    private static final int ERROR_INVALID_ARGUMENT = 1001;
    private static final int ERROR_PLATFORM_UNAVAILABLE = 1002;
    /**
     * Weak so this static field does not keep a finished Activity alive.
     */
    private static WeakReference<Activity> activityReference = new WeakReference<>(null);
    /**
     * One constant instance, so initialize and release remove exactly the listener they added.
     */
    private static final JsbBridgeWrapper.OnScriptEventListener REQUEST_LISTENER =
        message -> handleBridgeRequest(message);

    private CocosNativeHaptics() {
    }

    private static void dispatchError(
        String requestId, int errorCode, String errorMessage) {
        dispatchResponse(requestId, false, errorCode, errorMessage, null);
    }

    /**
     * Serializes on the calling thread and posts only the string to the game thread; errorStr
     * becomes JSON null and data an empty object when not given, so script sees all five keys.
     */
    private static void dispatchResponse(
        String requestId,
        boolean success,
        int errorCode,
        String errorMessage,
        JSONObject data) {
        JSONObject response = new JSONObject();
        putJson(response, "id", requestId);
        putJson(response, "success", success);
        putJson(response, "errorCode", errorCode);
        putJson(response, "errorStr", errorMessage == null ? JSONObject.NULL : errorMessage);
        putJson(response, "data", data == null ? new JSONObject() : data);
        String payload = response.toString();
        CocosHelper.runOnGameThread(() ->
            JsbBridgeWrapper.getInstance().dispatchEventToScript(RESPONSE_EVENT, payload));
    }

    private static void handleBridgeRequest(String message) {
        final JSONObject request;
        // Unparseable JSON and a missing id are only logged and get no response, since a response
        // cannot be matched to a request without an id.
        try {
            request = new JSONObject(message);
        } catch (JSONException e) {
            Log.e(TAG, "震动请求不是合法 JSON", e);
            return;
        }

        String requestId = request.optString("id", "");
        String action = request.optString("action", "");
        JSONObject data = request.optJSONObject("data");
        if (requestId.isEmpty()) {
            Log.e(TAG, "震动请求缺少 id");
            return;
        }
        if (!"vibrate".equals(action) || data == null) {
            dispatchError(
                requestId,
                ERROR_INVALID_ARGUMENT,
                "安卓震动请求必须提供 vibrate 动作和时长、强度");
            return;
        }

        // Missing fields default to 0, which fails the checks below; durationMs 20 passes, while
        // 20.5 fails the whole-number test and 0 fails the lower bound.
        double durationMsValue = data.optDouble("durationMs", 0);
        double amplitudeValue = data.optDouble("amplitude", 0);
        // 时长上限为 JavaScript 可安全表示的最大整数
        boolean validDuration = durationMsValue > 0
            && durationMsValue <= 9.007199254740991E15
            && durationMsValue == Math.floor(durationMsValue);
        // Amplitude -1, the default, passes, and so does 128; 0, 256 and 12.5 fail.
        boolean validAmplitude = amplitudeValue == Math.floor(amplitudeValue)
            && (amplitudeValue == VibrationEffect.DEFAULT_AMPLITUDE
            || (amplitudeValue >= 1 && amplitudeValue <= 255));
        if (!validDuration || !validAmplitude) {
            dispatchError(
                requestId,
                ERROR_INVALID_ARGUMENT,
                "震动时长必须为正整数毫秒，强度必须为 1–255 或 -1");
            return;
        }

        // These casts are exact because both values were checked to be whole numbers in range.
        final long durationMs = (long) durationMsValue;
        final int amplitude = (int) amplitudeValue;
        // The Activity is needed to reach the UI thread, so a cleared or finishing one ends the
        // request with 1002.
        Activity activity = activityReference.get();
        if (activity == null || activity.isFinishing()) {
            dispatchError(
                requestId,
                ERROR_PLATFORM_UNAVAILABLE,
                "Android 主 Activity 当前不可用");
            return;
        }

        activity.runOnUiThread(
            () -> vibrate(activity, requestId, durationMs, amplitude));
    }

    /**
     * Replaces any earlier Activity; removing before adding keeps a repeated call from registering
     * the listener twice.
     */
    public static void initialize(Activity activity) {
        activityReference = new WeakReference<>(activity);
        JsbBridgeWrapper bridge = JsbBridgeWrapper.getInstance();
        bridge.removeScriptEventListener(REQUEST_EVENT, REQUEST_LISTENER);
        bridge.addScriptEventListener(REQUEST_EVENT, REQUEST_LISTENER);
    }

    /**
     * A failed put is logged and the key is left out; the response is still sent.
     */
    private static void putJson(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "构造震动响应 JSON 失败", e);
        }
    }

    /**
     * Does nothing unless given the stored Activity, so releasing an older Activity after a newer
     * one was initialized keeps the newer registration.
     */
    public static void release(Activity activity) {
        if (activityReference.get() != activity) {
            return;
        }
        activityReference.clear();
        JsbBridgeWrapper.getInstance().removeScriptEventListener(
            REQUEST_EVENT, REQUEST_LISTENER);
    }

    /**
     * Runs on the UI thread and checks the Activity again, because it may finish or lose focus
     * between posting and running.
     */
    private static void vibrate(
        Activity activity,
        String requestId,
        long durationMs,
        int amplitude) {
        if (activity.isFinishing()
            || activity.isDestroyed()
            || !activity.hasWindowFocus()) {
            dispatchError(requestId, ERROR_PLATFORM_UNAVAILABLE, "应用不在前台，无法触发触感");
            return;
        }

        try {
            Vibrator vibrator;
            // From API 31 the default vibrator comes from VibratorManager; older versions use the
            // vibrator system service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager manager = activity.getSystemService(VibratorManager.class);
                vibrator = manager == null ? null : manager.getDefaultVibrator();
            } else {
                //noinspection deprecation
                vibrator = (Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE);
            }
            if (vibrator == null || !vibrator.hasVibrator()) {
                dispatchError(
                    requestId,
                    ERROR_PLATFORM_UNAVAILABLE,
                    "当前设备没有振动器");
                return;
            }

            // The default amplitude works on any device; an explicit strength needs API 26 and
            // hardware amplitude control, or the request fails with a hint to use the default.
            boolean cannotControlStrength = amplitude != VibrationEffect.DEFAULT_AMPLITUDE
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || !vibrator.hasAmplitudeControl());
            if (cannotControlStrength) {
                dispatchError(
                    requestId,
                    ERROR_PLATFORM_UNAVAILABLE,
                    "当前设备不支持调节震动强度，请使用默认强度测试时长");
                return;
            }

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_GAME)
                .build();
            vibrator.cancel();
            // API 33 and up pass VibrationAttributes, API 26–32 the game audio attributes, and
            // older versions the duration alone, which is enough because the strength check
            // limited them to the default amplitude.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                VibrationEffect effect = VibrationEffect.createOneShot(durationMs, amplitude);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    vibrator.vibrate(
                        effect,
                        new VibrationAttributes.Builder()
                            .setUsage(VibrationAttributes.USAGE_MEDIA)
                            .build());
                } else {
                    vibrator.vibrate(effect, audioAttributes);
                }
            } else {
                //noinspection deprecation
                vibrator.vibrate(durationMs, audioAttributes);
            }

            Log.i(TAG, "已调用系统震动：durationMs=" + durationMs + ", amplitude=" + amplitude);
            dispatchResponse(requestId, true, 0, null, new JSONObject());
        } catch (RuntimeException e) {
            Log.e(TAG, "系统震动调用失败", e);
            dispatchError(
                requestId,
                ERROR_PLATFORM_UNAVAILABLE,
                "系统震动调用失败：" + e.getMessage());
        }
    }
}
