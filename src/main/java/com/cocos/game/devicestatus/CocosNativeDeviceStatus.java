/*
 * Bridges script requests to Android battery and network status, and pushes network changes back
 * to script. initialize holds the activity weakly, registers one request listener on the JSB
 * bridge, caches the current network type and starts monitoring; release undoes this only for the
 * same activity. Requests arrive as JSON with an id and an action. Each answer goes out as a JSON
 * response event on the game thread carrying the same id. Changes from the default-network
 * callback (API 26+) or the connectivity broadcast (older) pass a synchronized check against
 * lastNetworkType, so only real changes reach script.
 */
package com.cocos.game.devicestatus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridgeWrapper;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全局设备状态 Android 专属能力，负责连接 Cocos JSB 桥和 Android 原生电量、网络 API。
 *
 * <p><b>使用方式</b>：调用 {@link #initialize(Activity)} 和 {@link #release(Activity)}；远程能力通过事件调用。</p>
 * <p><b>注意事项</b>：网络变化事件主动下发；电量通过请求响应获取。</p>
 */
public final class CocosNativeDeviceStatus {

    private static final String TAG = "QYJDeviceStatus";
    private static final String REQUEST_EVENT = "qyj_device_status_request";
    private static final String RESPONSE_EVENT = "qyj_device_status_response";
    private static final String NETWORK_CHANGED_EVENT = "qyj_device_status_network_changed";
    /**
     * Codes written into errorCode of failed responses; successful responses always carry 0.
     */
    private static final int ERROR_INVALID_ARGUMENT = 1001;
    private static final int ERROR_PLATFORM_UNAVAILABLE = 1002;

    /**
     * Held weakly so the static class does not keep a finished activity alive; it also marks which
     * activity owns the current registration and the legacy receiver.
     */
    private static WeakReference<Activity> activityReference = new WeakReference<>(null);
    private static ConnectivityManager connectivityManager;
    /**
     * These two flags record what was actually registered, so unregisterNetworkMonitoring only
     * undoes that.
     */
    private static boolean networkCallbackRegistered;
    private static boolean legacyNetworkReceiverRegistered;
    /**
     * Last type sent to or read for script; reset to "unknown" on release and re-read in
     * initialize.
     */
    private static String lastNetworkType = "unknown";

    private CocosNativeDeviceStatus() {
    }

    /**
     * 注册 JSB 请求监听并启动网络变化监听。
     *
     * @param activity 当前主 Activity。
     */
    public static void initialize(Activity activity) {
        // Runs before the reference and manager are replaced, because the old callback needs the
        // old connectivityManager and the legacy receiver must be removed from the activity that
        // registered it.
        unregisterNetworkMonitoring();
        activityReference = new WeakReference<>(activity);
        JsbBridgeWrapper jsbBridge = JsbBridgeWrapper.getInstance();
        // Removing first keeps repeated initialize calls from attaching the same listener twice.
        jsbBridge.removeScriptEventListener(REQUEST_EVENT, REQUEST_LISTENER);
        jsbBridge.addScriptEventListener(REQUEST_EVENT, REQUEST_LISTENER);
        connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Seeded before monitoring starts, so a callback that reports the network already in use
        // is filtered out as unchanged.
        lastNetworkType = getCurrentNetworkType();
        registerNetworkMonitoring(activity);
    }

    /**
     * 释放监听；仅当传入的 Activity 与初始化时相同时生效。
     *
     * @param activity 当前主 Activity。
     */
    public static void release(Activity activity) {
        // A late release from an older activity, after a newer one has called initialize, returns
        // here and leaves the newer registration intact.
        if (activityReference.get() != activity) {
            return;
        }
        // Unregistering comes before clear() because the legacy receiver is removed through the
        // activity still held in activityReference.
        unregisterNetworkMonitoring();
        connectivityManager = null;
        lastNetworkType = "unknown";
        activityReference.clear();
        JsbBridgeWrapper.getInstance().removeScriptEventListener(REQUEST_EVENT, REQUEST_LISTENER);
    }

    /**
     * Stored once so add and remove get the same instance; a fresh method reference may be a
     * different object that removeScriptEventListener would not match.
     */
    private static final JsbBridgeWrapper.OnScriptEventListener REQUEST_LISTENER =
            CocosNativeDeviceStatus::handleBridgeRequest;

    /**
     * The API 26+ path: capability changes are mapped to a type, and loss of the default network
     * reports "none". These callbacks arrive on a system thread, so the shared dedupe step is
     * synchronized.
     */
    private static final ConnectivityManager.NetworkCallback NETWORK_CALLBACK =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onCapabilitiesChanged(
                        Network network, NetworkCapabilities networkCapabilities) {
                    dispatchNetworkTypeIfChanged(getNetworkTypeForCapabilities(networkCapabilities));
                }

                @Override
                public void onLost(Network network) {
                    dispatchNetworkTypeIfChanged("none");
                }
            };

    /**
     * The pre-26 path ignores the broadcast extras and re-reads the active network each time.
     */
    private static final BroadcastReceiver LEGACY_NETWORK_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dispatchNetworkTypeIfChanged(getCurrentNetworkType());
        }
    };

    /**
     * Expected message looks like {"id":"r1","action":"getBatteryLevel"}. Bad JSON and a missing
     * or empty id only log, since a reply could not name its request; any other action gets error
     * 1001 under the given id.
     */
    private static void handleBridgeRequest(String message) {
        JSONObject request;
        try {
            request = new JSONObject(message);
        } catch (JSONException exception) {
            Log.e(TAG, "设备状态请求不是合法 JSON", exception);
            return;
        }
        String requestId = request.optString("id", "");
        String action = request.optString("action", "");
        if (requestId.isEmpty()) {
            Log.e(TAG, "设备状态请求缺少 id");
            return;
        }
        if ("getBatteryLevel".equals(action)) {
            dispatchBatteryLevel(requestId);
            return;
        }
        if ("getNetworkType".equals(action)) {
            JSONObject data = new JSONObject();
            // Reads live state rather than lastNetworkType, so the answer does not depend on
            // monitoring being registered.
            putJson(data, "networkType", getCurrentNetworkType());
            dispatchResponse(requestId, true, 0, null, data);
            return;
        }
        dispatchError(requestId, ERROR_INVALID_ARGUMENT, "设备状态请求 action 不受支持");
    }

    private static void dispatchBatteryLevel(String requestId) {
        Activity activity = activityReference.get();
        if (activity == null || activity.isFinishing()) {
            dispatchError(requestId, ERROR_PLATFORM_UNAVAILABLE, "Android 主 Activity 当前不可用");
            return;
        }
        // A null receiver registers nothing and only returns the sticky battery broadcast, or null
        // when there is none.
        Intent batteryIntent = activity.registerReceiver(
                null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) {
            dispatchError(requestId, ERROR_PLATFORM_UNAVAILABLE, "Android 系统没有返回电池状态");
            return;
        }
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The -1 defaults flag missing extras; a positive scale also rules out dividing by zero.
        if (level < 0 || scale <= 0) {
            dispatchError(requestId, ERROR_PLATFORM_UNAVAILABLE, "Android 系统没有返回有效电量");
            return;
        }
        // Example: level 37, scale 50 gives 3700/50 = 74.0, so 74; level 1, scale 3 gives 33.33,
        // rounded to 33.
        int batteryPercentage = Math.round(level * 100f / scale);
        JSONObject data = new JSONObject();
        putJson(data, "batteryLevel", batteryPercentage);
        dispatchResponse(requestId, true, 0, null, data);
    }

    private static void registerNetworkMonitoring(Activity activity) {
        if (connectivityManager == null) {
            return;
        }
        try {
            // API 26+ listens to the default network through the manager; older versions register
            // a connectivity broadcast receiver on the activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                connectivityManager.registerDefaultNetworkCallback(NETWORK_CALLBACK);
                networkCallbackRegistered = true;
            } else {
                activity.registerReceiver(
                        LEGACY_NETWORK_RECEIVER,
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                legacyNetworkReceiverRegistered = true;
            }
        } catch (RuntimeException exception) {
            Log.e(TAG, "注册 Android 网络变化监听失败", exception);
        }
    }

    /**
     * Each flag is cleared even if unregistering throws, so the next initialize starts from a
     * clean state. If the activity that registered the legacy receiver has been collected, only
     * its flag is reset.
     */
    private static void unregisterNetworkMonitoring() {
        if (networkCallbackRegistered && connectivityManager != null) {
            try {
                connectivityManager.unregisterNetworkCallback(NETWORK_CALLBACK);
            } catch (RuntimeException exception) {
                Log.e(TAG, "解除 Android 默认网络监听失败", exception);
            }
            networkCallbackRegistered = false;
        }
        Activity activity = activityReference.get();
        if (!legacyNetworkReceiverRegistered) {
            return;
        }
        if (activity != null) {
            try {
                activity.unregisterReceiver(LEGACY_NETWORK_RECEIVER);
            } catch (RuntimeException exception) {
                Log.e(TAG, "解除 Android 旧版网络监听失败", exception);
            }
        }
        legacyNetworkReceiverRegistered = false;
    }

    /**
     * Returns "unknown" when there is no manager (before initialize or after release) or no
     * capabilities, "none" when nothing is connected, else a transport name.
     */
    private static String getCurrentNetworkType() {
        if (connectivityManager == null) {
            return "unknown";
        }
        // API 23+ reads capabilities of the active network; earlier versions fall back to the
        // NetworkInfo type below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                return "none";
            }
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            return capabilities == null ? "unknown" : getNetworkTypeForCapabilities(capabilities);
        }
        //noinspection deprecation
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that exists but is not connected counts as "none".
        if (networkInfo == null || !networkInfo.isConnected()) {
            return "none";
        }
        //noinspection deprecation
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        //noinspection deprecation
        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "cellular";
        }
        //noinspection deprecation
        return networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET ? "ethernet" : "other";
    }

    /**
     * Checks run in a fixed order, so a network reporting both Wi-Fi and cellular transports is
     * returned as "wifi"; any other transport, such as Bluetooth, gives "other".
     */
    private static String getNetworkTypeForCapabilities(NetworkCapabilities capabilities) {
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "cellular";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "ethernet";
        }
        return "other";
    }

    /**
     * Synchronized so concurrent callbacks compare and update lastNetworkType one at a time; the
     * value is stored before posting, so repeats of the same type send nothing.
     */
    private static synchronized void dispatchNetworkTypeIfChanged(String networkType) {
        if (networkType.equals(lastNetworkType)) {
            return;
        }
        lastNetworkType = networkType;
        JSONObject data = new JSONObject();
        putJson(data, "networkType", networkType);
        // Serialized here so the posted lambda captures a finished string, not a mutable
        // JSONObject.
        String responseJson = data.toString();
        CocosHelper.runOnGameThread(() ->
                JsbBridgeWrapper.getInstance().dispatchEventToScript(NETWORK_CHANGED_EVENT, responseJson));
    }

    private static void dispatchError(String requestId, int errorCode, String errorMessage) {
        dispatchResponse(requestId, false, errorCode, errorMessage, null);
    }

    /**
     * Example result:
     * {"id":"r1","success":true,"errorCode":0,"errorStr":null,"data":{"batteryLevel":74}}.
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
        // JSONObject.NULL keeps the key present as JSON null on success, since put with a plain
        // null removes it.
        putJson(response, "errorStr", errorMessage == null ? JSONObject.NULL : errorMessage);
        // data is always an object, empty on errors, so script never sees it missing.
        putJson(response, "data", data == null ? new JSONObject() : data);
        String responseJson = response.toString();
        CocosHelper.runOnGameThread(() ->
                JsbBridgeWrapper.getInstance().dispatchEventToScript(RESPONSE_EVENT, responseJson));
    }

    /**
     * A JSONException is logged and swallowed, so the key is simply left out and the response is
     * still sent.
     */
    private static void putJson(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException exception) {
            Log.e(TAG, "构造设备状态 JSON 失败", exception);
        }
    }
}
