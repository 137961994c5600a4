/*
 * Bridges Cocos script and Alipay through one request event and one response event. initialize
 * keeps a weak reference to the activity and registers the request listener, and release undoes
 * this. handleBridgeRequest parses each request JSON of the form {id, action, data}, validates it
 * and checks privacy consent. It then routes "pay" to startPayment, which runs the blocking SDK
 * call on a single background thread guarded by a busy flag, or routes "isAlipayInstalled" to a
 * package lookup. Replies are built by dispatchResponse, echo the request id, and are sent to
 * script on the game thread.
 */
package com.cocos.game.alipay;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.cocos.game.privacy.CocosNativePrivacyAuthorization;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridgeWrapper;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cocos 支付宝原生支付桥。
 *
 * <p>Java 只在用户同意隐私后调用 {@link PayTask#payV2(String, boolean)}。</p>
 */
public final class CocosNativeAlipay {
    /** 支付宝 App 固定包名，仅用于询问系统是否已安装。 */
    private static final String ALIPAY_PACKAGE_NAME = "com.eg.android.AlipayGphone";
    /** TS 发往 Java 的原生支付请求事件。 */
    private static final String ALIPAY_REQUEST_EVENT = "qyj_alipay_request";
    /** Java 返回 TS 的唯一通用响应事件。 */
    private static final String ALIPAY_RESPONSE_EVENT = "qyj_alipay_response";

    /** 请求字段或平台能力非法。 */
    private static final int ERROR_INVALID_ARGUMENT = 1001;
    /** Java 侧已有支付正在进行。 */
    private static final int ERROR_BUSY = 1002;
    /** 原生 Activity 或支付 SDK 调用异常。 */
    private static final int ERROR_SDK_FAILURE = 1003;
    /** 尚未完成隐私授权。 */
    private static final int ERROR_PRIVACY_NOT_AUTHORIZED = 1004;

    private static final String TAG = "QyjNativeAlipay";

    /** 支付 SDK 同步调用线程；TS Promise 仍然是异步的。 */
    private static final ExecutorService PAYMENT_EXECUTOR = Executors.newSingleThreadExecutor();
    /** 同一进程内同一时刻只允许一笔支付请求穿透到 SDK。 */
    private static final AtomicBoolean PAYMENT_IN_PROGRESS = new AtomicBoolean(false);
    /** 只弱引用主 Activity，避免原生桥持有页面造成泄漏。 */
    private static WeakReference<Activity> activityReference = new WeakReference<>(null);

    /** TS 原生请求到达事件监听，需要与 removeScriptEventListener 使用同一个实例。 */
    private static final JsbBridgeWrapper.OnScriptEventListener ALIPAY_REQUEST_LISTENER =
        CocosNativeAlipay::handleBridgeRequest;

    /**
     * Static-only bridge; never instantiated.
     */
    private CocosNativeAlipay() {}

    /** 查询系统是否存在支付宝 App 的固定包名。 */
    private static void checkAlipayInstalled(final Activity activity, final String requestId) {
        boolean installed;
        try {
            // Throws NameNotFoundException when the package is absent, so reaching the next line
            // means it is installed.
            activity.getPackageManager().getPackageInfo(ALIPAY_PACKAGE_NAME, 0);
            installed = true;
        } catch (final PackageManager.NameNotFoundException exception) {
            installed = false;
        } catch (final RuntimeException exception) {
            Log.e(TAG, "查询支付宝安装状态失败", exception);
            dispatchError(requestId, ERROR_SDK_FAILURE, "查询支付宝安装状态失败");
            return;
        }

        // Success payload is {"installed": true} or {"installed": false}.
        final JSONObject data = new JSONObject();
        putJson(data, "installed", installed);
        dispatchSuccess(requestId, data);
    }

    /** 派发失败响应。 */
    private static void dispatchError(
        final String requestId,
        final int errorCode,
        final String errorMessage
    ) {
        // Failure replies still carry an empty data object, because dispatchResponse replaces a
        // null data.
        dispatchResponse(requestId, false, errorCode, errorMessage, null);
    }

    /** 统一构造响应 JSON，并在游戏线程派发给 TS。 */
    private static void dispatchResponse(
        final String requestId,
        final boolean success,
        final int errorCode,
        final String errorMessage,
        final JSONObject data
    ) {
        final JSONObject response = new JSONObject();
        putJson(response, "id", requestId);
        putJson(response, "success", success);
        putJson(response, "errorCode", errorCode);
        // JSONObject.NULL keeps the errorStr key present with a null value; putting a plain null
        // would remove the key instead.
        putJson(response, "errorStr", errorMessage == null ? JSONObject.NULL : errorMessage);
        putJson(response, "data", data == null ? new JSONObject() : data);

        // Serialized on the calling thread, which may be the payment thread, so the game-thread
        // task only carries a finished string.
        final String responseText = response.toString();
        CocosHelper.runOnGameThread(() ->
            JsbBridgeWrapper.getInstance().dispatchEventToScript(ALIPAY_RESPONSE_EVENT, responseText)
        );
    }

    /** 派发成功响应，错误码为 0。 */
    private static void dispatchSuccess(final String requestId, final JSONObject data) {
        dispatchResponse(requestId, true, 0, null, data);
    }

    /** 解析一条 TS 请求并分发到对应接口。 */
    private static void handleBridgeRequest(final String requestText) {
        final JSONObject request;
        try {
            // Unparseable text has no readable id to reply to, so it is only logged and script
            // receives no response.
            request = new JSONObject(requestText);
        } catch (final JSONException exception) {
            Log.e(TAG, "支付宝请求不是合法 JSON", exception);
            return;
        }

        final String action = request.optString("action", "");
        final String requestId = request.optString("id", "");
        final JSONObject payload = request.optJSONObject("data");
        // A missing or empty id is dropped without a reply, since no response could be matched to
        // the request.
        if (requestId.isEmpty()) {
            Log.e(TAG, "支付宝请求缺少 id");
            return;
        }
        // Example: {"id":"7","action":"pay"} with no data object gets error 1001 under id "7".
        if (action.isEmpty() || payload == null) {
            dispatchError(requestId, ERROR_INVALID_ARGUMENT, "支付宝请求缺少 action 或 data");
            return;
        }

        // Null once the activity is collected or release has cleared the reference.
        final Activity activity = activityReference.get();
        if (activity == null) {
            dispatchError(requestId, ERROR_SDK_FAILURE, "Cocos 主 Activity 已销毁");
            return;
        }

        // Consent is checked before every action, including the install query.
        if (!CocosNativePrivacyAuthorization.isPrivacyAuthorized(activity)) {
            dispatchError(requestId, ERROR_PRIVACY_NOT_AUTHORIZED, "用户尚未同意隐私协议，已拒绝调用支付宝");
            return;
        }

        if (action.equals("pay")) {
            // A missing orderString becomes "" and is rejected with 1001 by startPayment.
            final String orderString = payload.optString("orderString", "");
            startPayment(activity, requestId, orderString);
        } else if (action.equals("isAlipayInstalled")) {
            checkAlipayInstalled(activity, requestId);
        } else {
            dispatchError(requestId, ERROR_INVALID_ARGUMENT, "支付宝原生桥不支持接口 " + action);
        }
    }

    /** 注册 TS→Java 的原生请求事件。重复调用会先移除旧 listener。 */
    public static void initialize(final Activity activity) {
        // Removing before adding uses the same listener instance, so a repeated initialize does
        // not leave a second registration.
        activityReference = new WeakReference<>(activity);
        JsbBridgeWrapper.getInstance().removeScriptEventListener(ALIPAY_REQUEST_EVENT, ALIPAY_REQUEST_LISTENER);
        JsbBridgeWrapper.getInstance().addScriptEventListener(ALIPAY_REQUEST_EVENT, ALIPAY_REQUEST_LISTENER);
    }

    /** 写入 JSON 字段，失败时只记录日志。 */
    private static void putJson(final JSONObject object, final String key, final Object value) {
        try {
            object.put(key, value);
        } catch (final JSONException exception) {
            Log.e(TAG, "构造支付宝响应 JSON 失败", exception);
        }
    }

    /** 读取支付结果字段，结果或字段缺失时返回空字符串。 */
    private static String readResultValue(final Map<String, String> result, final String key) {
        // Tolerates a null map from payV2 and missing keys, so the reply always has all three
        // fields as strings.
        if (result == null) {
            return "";
        }

        final String value = result.get(key);
        return value == null ? "" : value;
    }

    /** 只清理当前页面仍注册着的桥；配置变更恢复新页面后不会误伤新注册。 */
    public static void release(final Activity activity) {
        // Reference comparison: if a newer activity has already called initialize, an older page's
        // release returns without touching its registration.
        if (activityReference.get() != activity) {
            return;
        }

        activityReference.clear();
        JsbBridgeWrapper.getInstance().removeScriptEventListener(ALIPAY_REQUEST_EVENT, ALIPAY_REQUEST_LISTENER);
    }

    /** 在后台线程发起同步支付调用，并把结果交给 TS。 */
    private static void startPayment(
        final Activity activity,
        final String requestId,
        final String orderString
    ) {
        // Checked before claiming the busy flag, so a blank or whitespace-only order never blocks
        // a later payment.
        if (orderString == null || orderString.trim().isEmpty()) {
            dispatchError(requestId, ERROR_INVALID_ARGUMENT, "支付宝订单串不能为空");
            return;
        }

        // Atomically claims the single payment slot; a second pay request gets ERROR_BUSY at once
        // instead of queuing behind the first.
        if (!PAYMENT_IN_PROGRESS.compareAndSet(false, true)) {
            dispatchError(requestId, ERROR_BUSY, "已有一笔支付宝支付正在进行");
            return;
        }

        PAYMENT_EXECUTOR.execute(() -> {
            try {
                // payV2 blocks until the Alipay flow returns, which is why this runs on the
                // executor rather than on the caller's thread.
                final Map<String, String> payResult = new PayTask(activity).payV2(orderString, true);
                final JSONObject data = new JSONObject();
                putJson(data, "resultStatus", readResultValue(payResult, "resultStatus"));
                putJson(data, "result", readResultValue(payResult, "result"));
                putJson(data, "memo", readResultValue(payResult, "memo"));
                Log.i(TAG, "支付宝支付流程返回，resultStatus=" + readResultValue(payResult, "resultStatus"));
                // Any return from the SDK is a success reply, including cancel or failure
                // outcomes; script must read resultStatus to tell them apart.
                dispatchSuccess(requestId, data);
            } catch (final Exception exception) {
                Log.e(TAG, "支付宝支付调用失败", exception);
                dispatchError(requestId, ERROR_SDK_FAILURE, "支付宝支付调用失败");
            } finally {
                // Clears the flag on both outcomes so the next payment can start.
                PAYMENT_IN_PROGRESS.set(false);
            }
        });
    }
}
