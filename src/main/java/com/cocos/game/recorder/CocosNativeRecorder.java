/*
 * Bridges script requests from the Cocos JS layer to an Android MediaRecorder that records short
 * mono AAC audio into one fixed cache file. handleBridgeRequest parses each JSON request and posts
 * it to the UI thread, where performAction routes it by action. Every reply goes back through
 * dispatchResponse on the game thread, keyed by the request id. All state is static and shared:
 * one recorder, the recording flag, the file, the last result or error, and the pending permission
 * request id, so at most one session and one permission prompt exist at a time. initialize must
 * run before requests can arrive, and release, onActivityPause and revokeAuthorization end
 * sessions.
 */
package com.cocos.game.recorder;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.cocos.game.privacy.CocosMediaAuthorization;
import com.cocos.game.privacy.CocosPrivacyAuthorizationStore;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridgeWrapper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cocos 原生短音频录音桥。
 */
public final class CocosNativeRecorder {
    private static final String TAG = "QyjNativeRecorder";
    private static final String RECORDER_REQUEST_EVENT = "qyj_recorder_request";
    private static final String RECORDER_RESPONSE_EVENT = "qyj_recorder_response";
    private static final String RECORDER_LEVEL_EVENT = "qyj_recorder_level";
    private static final String RECORDING_DIRECTORY_NAME = "qyj-recorder";
    private static final String RECORDING_FILE_NAME = "record.m4a";
    /**
     * These codes go out as errorCode in failed replies; malformed or unsupported requests use -1
     * instead.
     */
    private static final int ERROR_PERMISSION_DENIED = 1001;
    private static final int ERROR_ALREADY_RECORDING = 1002;
    private static final int ERROR_NOT_RECORDING = 1003;
    private static final int ERROR_FILE = 1005;
    private static final int ERROR_RECORDER = 1006;
    /**
     * onRequestPermissionsResult matches this code to tell the recorder's system prompt apart from
     * other permission prompts of the same activity.
     */
    private static final int RECORD_PERMISSION_REQUEST_CODE = 41021;
    /**
     * Bound to the main looper, which is the same thread performAction runs on, so the meter task
     * and the request handlers never touch the shared state concurrently.
     */
    private static final Handler METER_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 100 ms while a session is live; stopRecordingMeter removes it, and
     * the guard below ends the loop if state was cleared in between.
     */
    private static final Runnable METER_TASK = new Runnable() {
        @Override
        public void run() {
            if (!recording || mediaRecorder == null) {
                return;
            }
            try {
                int maxAmplitude = mediaRecorder.getMaxAmplitude();
                // Maps peak amplitude to dBFS against the 16-bit maximum, shifts by 60 dB and
                // clamps to 0..1: 32767 gives 0 dB and level 1.0, 3277 gives about -20 dB and
                // level 0.67, and 32 gives about -60.2 dB, clamped to 0. Zero is mapped directly
                // so log10 is never taken of it.
                double level = maxAmplitude == 0
                    ? 0.0
                    : Math.max(0.0, Math.min(1.0, (20.0 * Math.log10(maxAmplitude / 32767.0) + 60.0) / 60.0));
                JSONObject data = new JSONObject();
                // meterSessionId holds the id of the start request, so the script can tie level
                // events to the session that produced them.
                putJson(data, "sessionId", meterSessionId);
                putJson(data, "level", level);
                String payload = data.toString();
                CocosHelper.runOnGameThread(() ->
                    JsbBridgeWrapper.getInstance().dispatchEventToScript(RECORDER_LEVEL_EVENT, payload)
                );
                // Only a successful sample schedules the next one; on an exception,
                // failActiveRecording stops the loop and leaves its message for the next stop
                // request.
                METER_HANDLER.postDelayed(this, 100);
            } catch (RuntimeException error) {
                Log.e(TAG, "采样 Android 录音音量失败", error);
                failActiveRecording("读取录音音量失败");
            }
        }
    };
    /**
     * Held in one constant because each evaluation of a method reference can produce a new object,
     * and removeScriptEventListener needs the same instance that was added.
     */
    private static final JsbBridgeWrapper.OnScriptEventListener RECORDER_REQUEST_LISTENER =
        CocosNativeRecorder::handleBridgeRequest;

    /**
     * Weak so the static field does not keep a destroyed activity alive; a cleared reference makes
     * requests fail with "activity destroyed".
     */
    private static WeakReference<Activity> activityReference = new WeakReference<>(null);
    private static MediaRecorder mediaRecorder;
    private static boolean recording;
    private static long recordingStartedAtMs;
    private static File recordingFile;
    /**
     * Returned by a stop request when no session is live, for example after the max-duration limit
     * or a pause ended the session, and reported by getStatus.
     */
    private static JSONObject lastRecordingResult;
    /**
     * Set only when a session ends in failure; stopRecording reports it once and then clears it.
     */
    private static String lastRecordingError = "";
    /**
     * Empty means no permission prompt is in flight; otherwise it holds the id of the request
     * waiting for the prompt's outcome.
     */
    private static String pendingPermissionRequestId = "";
    private static String meterSessionId = "";

    private CocosNativeRecorder() {}

    /**
     * 初始化短音频录音能力。
     *
     * @param activity 主 Activity。
     */
    public static void initialize(Activity activity) {
        activityReference = new WeakReference<>(activity);
        JsbBridgeWrapper bridge = JsbBridgeWrapper.getInstance();
        // Removing first keeps repeated initialize calls from registering the listener twice.
        bridge.removeScriptEventListener(RECORDER_REQUEST_EVENT, RECORDER_REQUEST_LISTENER);
        bridge.addScriptEventListener(RECORDER_REQUEST_EVENT, RECORDER_REQUEST_LISTENER);
    }

    /**
     * 释放录音能力。
     *
     * @param activity 主 Activity。
     */
    public static void release(Activity activity) {
        // Only the activity that last called initialize may tear down, so a late release from an
        // older activity does not undo a newer registration.
        if (activityReference.get() != activity) {
            return;
        }
        discardRecording();
        pendingPermissionRequestId = "";
        activityReference.clear();
        JsbBridgeWrapper.getInstance().removeScriptEventListener(
            RECORDER_REQUEST_EVENT,
            RECORDER_REQUEST_LISTENER
        );
    }

    /**
     * 应用进入后台时收口录音会话。
     */
    public static void onActivityPause() {
        // Finishes rather than discards, so the file and its result stay available to a later stop
        // or getStatus request.
        if (recording) {
            finishActiveRecording();
        }
    }

    /**
     * 撤回隐私授权时丢弃录音并结束待处理的权限请求。
     */
    public static void revokeAuthorization() {
        discardRecording();
        String requestId = pendingPermissionRequestId;
        pendingPermissionRequestId = "";
        if (!requestId.isEmpty()) {
            dispatchError(requestId, ERROR_PERMISSION_DENIED, "录音授权已撤回");
        }
    }

    /**
     * 处理 Android 权限确认结果。
     *
     * @param requestCode 请求码。
     * @param grantResults 权限授予结果。
     * @return 是否属于录音权限请求。
     */
    public static boolean onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != RECORD_PERMISSION_REQUEST_CODE) {
            return false;
        }
        // Cleared before replying so a new request is not blocked; an empty id means
        // revokeAuthorization or release already answered or dropped the request, yet the code is
        // still this bridge's.
        String requestId = pendingPermissionRequestId;
        pendingPermissionRequestId = "";
        if (requestId.isEmpty()) {
            return true;
        }
        Activity activity = activityReference.get();
        // Both the stored privacy consent and the system grant are required; only the first result
        // is checked because the prompt asks for RECORD_AUDIO alone.
        boolean granted = activity != null
            && CocosPrivacyAuthorizationStore.isMediaAuthorized(
                activity,
                CocosPrivacyAuthorizationStore.MediaCapability.RECORDING
            )
            && grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        dispatchPermissionStatus(requestId, granted ? "granted" : "denied");
        return true;
    }

    /**
     * 处理 JS 层录音请求。
     *
     * @param message 固定协议 JSON。
     */
    private static void handleBridgeRequest(String message) {
        JSONObject request;
        try {
            request = new JSONObject(message);
        } catch (JSONException error) {
            Log.e(TAG, "Cocos 官方桥收到的录音请求不是合法 JSON", error);
            // No reply is possible without a parsed id, so invalid JSON is only logged.
            return;
        }
        String action = request.optString("action", "");
        String requestId = request.optString("id", "");
        JSONObject data = request.optJSONObject("data");
        if (requestId.isEmpty()) {
            Log.e(TAG, "Cocos 官方桥收到的录音请求缺少 id");
            return;
        }
        if (action.isEmpty() || data == null) {
            dispatchError(requestId, -1, "录音请求缺少 action 或 data");
            return;
        }
        Activity activity = activityReference.get();
        if (activity == null) {
            dispatchError(requestId, -1, "Cocos 主 Activity 已销毁");
            return;
        }
        // Hops to the UI thread so all shared state changes happen there.
        activity.runOnUiThread(() -> performAction(activity, action, requestId, data));
    }

    /**
     * 在 UI 线程执行短音频录音请求。
     *
     * @param activity 主 Activity。
     * @param action 接口动作。
     * @param requestId 请求标识。
     * @param data 请求参数。
     */
    private static void performAction(
        Activity activity,
        String action,
        String requestId,
        JSONObject data
    ) {
        // cancel and clear both drop any session and stored result and succeed even when nothing
        // was recorded.
        switch (action) {
            case "requestPermission":
                requestPermission(activity, requestId);
                break;
            case "start":
                startRecording(activity, requestId, data);
                break;
            case "stop":
                stopRecording(requestId);
                break;
            case "cancel":
            case "clear":
                discardRecording();
                dispatchResponse(requestId, true, 0, null, null);
                break;
            case "getStatus":
                dispatchStatus(requestId);
                break;
            default:
                dispatchError(requestId, -1, "录音原生桥不支持接口 " + action);
        }
    }

    /**
     * 去重请求麦克风授权。
     *
     * @param activity 主 Activity。
     * @param requestId 请求标识。
     */
    private static void requestPermission(Activity activity, String requestId) {
        // A second request while one is pending fails at once instead of queueing.
        if (!pendingPermissionRequestId.isEmpty()) {
            dispatchError(requestId, ERROR_PERMISSION_DENIED, "麦克风权限请求正在进行");
            return;
        }
        pendingPermissionRequestId = requestId;
        // Two stages: privacy consent through CocosMediaAuthorization, then the system permission;
        // a null error in the callback means consent was given.
        CocosMediaAuthorization.request(
            activity,
            CocosPrivacyAuthorizationStore.MediaCapability.RECORDING,
            error -> {
                // Ignores the callback if revokeAuthorization or release cleared the pending id in
                // the meantime.
                if (!requestId.equals(pendingPermissionRequestId)) {
                    return;
                }
                if (error != null) {
                    pendingPermissionRequestId = "";
                    dispatchError(requestId, ERROR_PERMISSION_DENIED, error);
                    return;
                }
                // If the system permission is already held, answers immediately without showing a
                // prompt.
                if (hasRecordingPermission(activity)) {
                    pendingPermissionRequestId = "";
                    dispatchPermissionStatus(requestId, "granted");
                    return;
                }
                // The outcome arrives later in onRequestPermissionsResult, which clears the
                // pending id and replies.
                try {
                    activity.requestPermissions(
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        RECORD_PERMISSION_REQUEST_CODE
                    );
                } catch (RuntimeException exception) {
                    pendingPermissionRequestId = "";
                    Log.e(TAG, "请求麦克风系统权限失败", exception);
                    dispatchError(
                        requestId,
                        ERROR_PERMISSION_DENIED,
                        "请求麦克风系统权限失败，请重试"
                    );
                }
            }
        );
    }

    /**
     * 启动短音频录音。
     *
     * @param activity 主 Activity。
     * @param requestId 请求标识。
     * @param data 请求参数。
     */
    private static void startRecording(Activity activity, String requestId, JSONObject data) {
        if (!CocosPrivacyAuthorizationStore.isMediaAuthorized(
            activity,
            CocosPrivacyAuthorizationStore.MediaCapability.RECORDING
        ) || !hasRecordingPermission(activity)) {
            dispatchError(requestId, ERROR_PERMISSION_DENIED, "请先允许麦克风权限");
            return;
        }
        if (recording) {
            dispatchError(requestId, ERROR_ALREADY_RECORDING, "当前已经在录音");
            return;
        }
        // Clamps to 1..300 seconds: a missing value gives 45, 0 gives 1 and 1000 gives 300, so
        // maxDurationMs ranges from 1000 to 300000.
        int maxDurationSeconds = Math.max(1, Math.min(300, data.optInt("maxDurationSeconds", 45)));
        File directory = new File(activity.getCacheDir(), RECORDING_DIRECTORY_NAME);
        // Grouped as (missing and mkdirs fails) or not a directory, so an existing plain file at
        // this path also fails.
        if (!directory.exists() && !directory.mkdirs() || !directory.isDirectory()) {
            dispatchError(requestId, ERROR_FILE, "创建录音目录失败");
            return;
        }
        // Every session reuses the same record.m4a, so any earlier session and its stored result
        // are dropped before the path is taken over; a file left over from earlier runs is then
        // deleted as well.
        discardRecording();
        recordingFile = new File(directory, RECORDING_FILE_NAME);
        if (recordingFile.exists() && !recordingFile.delete()) {
            dispatchError(requestId, ERROR_FILE, "清理上一段录音失败");
            return;
        }
        // From Android 12 (API 31) the factory uses the Context constructor; older versions use
        // the no-argument one.
        MediaRecorder recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? MediaRecorderFactory.createRecorder(activity)
            : new MediaRecorder();
        int maxDurationMs;
        try {
            // MediaRecorder needs this order: source, then output format, then encoder settings
            // and output file, and prepare before start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(96000);
            recorder.setOutputFile(recordingFile.getAbsolutePath());
            maxDurationMs = maxDurationSeconds * 1000;
            recorder.setMaxDuration(maxDurationMs);
            // Reaching the limit finishes the session and caches its result; the script receives
            // it through its next stop request.
            recorder.setOnInfoListener((mediaRecorder, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    finishActiveRecording();
                }
            });
            recorder.setOnErrorListener((mediaRecorder, what, extra) ->
                failActiveRecording("系统录音器错误 " + what + "/" + extra)
            );
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException error) {
            // Shared state has not been touched yet, so cleaning up the local recorder and file
            // leaves no half-started session.
            releaseRecorder(recorder);
            deleteRecordingFile();
            Log.e(TAG, "启动 Android 录音失败", error);
            String message = error.getMessage() == null
                ? "启动录音失败"
                : error.getMessage();
            dispatchError(requestId, ERROR_RECORDER, message);
            return;
        }
        // State is committed only after start succeeded; the first level sample follows 100 ms
        // later.
        mediaRecorder = recorder;
        recording = true;
        recordingStartedAtMs = SystemClock.elapsedRealtime();
        meterSessionId = requestId;
        METER_HANDLER.postDelayed(METER_TASK, 100);
        lastRecordingResult = null;
        lastRecordingError = "";
        JSONObject result = new JSONObject();
        putJson(result, "path", recordingFile.getAbsolutePath());
        putJson(result, "format", "m4a");
        putJson(result, "maxDurationMs", maxDurationMs);
        dispatchResponse(requestId, true, 0, null, result);
    }

    /**
     * 停止录音或返回最近结果。
     *
     * @param requestId 请求标识。
     */
    private static void stopRecording(String requestId) {
        // A live session is finished now; otherwise the cached result of an earlier finish is
        // returned.
        JSONObject result = recording ? finishActiveRecording() : lastRecordingResult;
        if (result == null) {
            // The stored failure message is reported once and then cleared, falling back to a
            // generic text.
            String message = lastRecordingError.isEmpty()
                ? "当前没有可用录音"
                : lastRecordingError;
            lastRecordingError = "";
            dispatchError(requestId, ERROR_NOT_RECORDING, message);
            return;
        }
        dispatchResponse(requestId, true, 0, null, result);
    }

    /**
     * 查询录音状态。
     *
     * @param requestId 请求标识。
     */
    private static void dispatchStatus(String requestId) {
        JSONObject data = new JSONObject();
        putJson(data, "recording", recording);
        // File fields appear only after a successful finish; while recording, only the flag is
        // sent.
        if (lastRecordingResult != null) {
            putJson(data, "path", lastRecordingResult.optString("path", ""));
            putJson(data, "format", lastRecordingResult.optString("format", ""));
            putJson(data, "durationMs", lastRecordingResult.optLong("durationMs", 0));
            putJson(data, "size", lastRecordingResult.optLong("size", 0));
        }
        dispatchResponse(requestId, true, 0, null, data);
    }

    /**
     * 结束当前录音并返回文件信息。
     *
     * @return 文件信息。
     */
    private static JSONObject finishActiveRecording() {
        // The meter stops first so no sample reads a recorder that is being stopped.
        stopRecordingMeter();
        MediaRecorder recorder = mediaRecorder;
        File file = recordingFile;
        // Nothing live to stop, so the cached result, possibly null, is returned.
        if (!recording || recorder == null || file == null) {
            return lastRecordingResult;
        }
        // elapsedRealtime is immune to wall-clock changes: a start at 10000 and a stop at 13500
        // give 3500 ms.
        long durationMs = Math.max(0, SystemClock.elapsedRealtime() - recordingStartedAtMs);
        try {
            // stop can throw, for instance when no valid audio was captured; the file is then
            // deleted and the message saved for the next stop.
            recorder.stop();
        } catch (RuntimeException error) {
            Log.e(TAG, "停止 Android 录音失败", error);
            releaseRecorder(recorder);
            mediaRecorder = null;
            recording = false;
            deleteRecordingFile();
            lastRecordingResult = null;
            lastRecordingError = error.getMessage() == null
                ? "录音时间过短或录音文件无效"
                : error.getMessage();
            return null;
        }
        releaseRecorder(recorder);
        mediaRecorder = null;
        recording = false;
        lastRecordingError = "";
        JSONObject result = new JSONObject();
        putJson(result, "path", file.getAbsolutePath());
        putJson(result, "format", "m4a");
        putJson(result, "durationMs", durationMs);
        putJson(result, "size", file.length());
        lastRecordingResult = result;
        return result;
    }

    /**
     * 停止失败会话并清理状态。
     *
     * @param errorText 错误描述。
     */
    private static void failActiveRecording(String errorText) {
        stopRecordingMeter();
        // Called from the meter task and the recorder's error listener; releaseRecorder accepts
        // null, so a repeated call is harmless.
        releaseRecorder(mediaRecorder);
        mediaRecorder = null;
        recording = false;
        deleteRecordingFile();
        lastRecordingResult = null;
        lastRecordingError = errorText;
    }

    /**
     * 停止录音音量采样。
     */
    private static void stopRecordingMeter() {
        METER_HANDLER.removeCallbacks(METER_TASK);
        meterSessionId = "";
    }

    /**
     * 丢弃当前录音和设备录音文件。
     */
    private static void discardRecording() {
        stopRecordingMeter();
        MediaRecorder recorder = mediaRecorder;
        if (recorder != null) {
            try {
                // Reset failures are only logged so that release and the field reset below still
                // run.
                recorder.reset();
            } catch (RuntimeException error) {
                Log.w(TAG, "重置 Android 录音器失败", error);
            }
            releaseRecorder(recorder);
        }
        mediaRecorder = null;
        recording = false;
        recordingStartedAtMs = 0;
        deleteRecordingFile();
        recordingFile = null;
        lastRecordingResult = null;
        lastRecordingError = "";
    }

    /**
     * 判断录音系统权限是否已经授予。
     *
     * @param activity 主 Activity。
     * @return 是否已经授权。
     */
    private static boolean hasRecordingPermission(Activity activity) {
        // Below Android 6 (API 23) permissions are granted at install, so no runtime check is
        // needed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            || activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 删除当前录音文件。
     */
    private static void deleteRecordingFile() {
        // A failed delete is only logged; callers carry on as if the file were gone.
        if (recordingFile != null && recordingFile.exists() && !recordingFile.delete()) {
            Log.w(TAG, "删除录音文件失败: " + recordingFile.getAbsolutePath());
        }
    }

    /**
     * 释放系统录音器。
     *
     * @param recorder 录音器。
     */
    private static void releaseRecorder(MediaRecorder recorder) {
        if (recorder == null) {
            return;
        }
        try {
            recorder.release();
        } catch (RuntimeException error) {
            Log.w(TAG, "释放 Android 录音器失败", error);
        }
    }

    /**
     * 分发请求失败。
     *
     * @param requestId 请求标识。
     * @param errorCode 错误码。
     * @param errorText 错误描述。
     */
    private static void dispatchError(String requestId, int errorCode, String errorText) {
        dispatchResponse(requestId, false, errorCode, errorText, null);
    }

    /**
     * 分发录音权限状态。
     *
     * @param requestId 请求标识。
     * @param status 权限状态。
     */
    private static void dispatchPermissionStatus(String requestId, String status) {
        JSONObject data = new JSONObject();
        putJson(data, "status", status);
        dispatchResponse(requestId, true, 0, null, data);
    }

    /**
     * 将录音响应回传给脚本层。
     *
     * @param requestId 请求标识。
     * @param success 是否成功。
     * @param errorCode 错误码。
     * @param errorText 错误描述。
     * @param data 响应数据。
     */
    private static void dispatchResponse(
        String requestId,
        boolean success,
        int errorCode,
        String errorText,
        JSONObject data
    ) {
        JSONObject response = new JSONObject();
        putJson(response, "id", requestId);
        putJson(response, "success", success);
        putJson(response, "errorCode", errorCode);
        // errorStr is JSON null on success, and data is always an object so the script need not
        // check for null.
        putJson(response, "errorStr", errorText == null ? JSONObject.NULL : errorText);
        putJson(response, "data", data == null ? new JSONObject() : data);
        String payload = response.toString();
        // The payload string is built on the calling thread and sent on the game thread, where
        // script events are dispatched.
        CocosHelper.runOnGameThread(() ->
            JsbBridgeWrapper.getInstance().dispatchEventToScript(RECORDER_RESPONSE_EVENT, payload)
        );
    }

    /**
     * 写入录音响应字段。
     *
     * @param target 目标对象。
     * @param key 字段名。
     * @param value 字段值。
     */
    private static void putJson(JSONObject target, String key, Object value) {
        try {
            // JSONException is turned into an unchecked error so callers need no try blocks.
            target.put(key, value);
        } catch (JSONException error) {
            throw new IllegalStateException("无法构造录音桥 JSON 字段 " + key, error);
        }
    }
}
