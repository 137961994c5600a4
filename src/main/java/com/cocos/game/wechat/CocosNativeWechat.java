/*
 * Bridges Cocos script requests to the WeChat Android SDK and sends every result back to script as
 * a JSON event. After initialize binds the host Activity and registers the listener, a JSON
 * request is checked in handleBridgeRequest, moved to the UI thread, gated by privacy consent in
 * performAction and routed to one SDK call per action; replies go out through dispatchResponse on
 * the game thread. Login and payment are tracked by request id in static fields, one at a time,
 * and their results return later when the callback Activity calls handleIntent, which feeds
 * handleResponse. The host Activity must forward pause, resume and release, so that a request
 * whose callback never comes back ends with an interrupt error.
 */
package com.cocos.game.wechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.cocos.game.privacy.CocosNativePrivacyAuthorization;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridgeWrapper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cocos 与微信原生 SDK 的同进程桥。
 * 延迟回调的语义是从微信切回游戏后的等待时间，不是授权或支付的业务超时；
 * 每次切回游戏都会重新计时，期限到达时仍未收到微信回调的请求会收到中断错误。
 */
public final class CocosNativeWechat {

    private static final String TAG = "QyjNativeWechat";
    /**
     * Script sends requests on this event name and listens for replies on the next one, so both
     * strings must match the script side exactly.
     */
    private static final String WECHAT_REQUEST_EVENT = "qyj_wechat_request";
    private static final String WECHAT_RESPONSE_EVENT = "qyj_wechat_response";
    private static final String DEFAULT_APP_ID = "YOUR_WECHAT_APP_ID";
    private static final int IMAGE_CONNECT_TIMEOUT_MS = 10_000;
    private static final int IMAGE_READ_TIMEOUT_MS = 20_000;
    /**
     * 32 KiB, or 32768 bytes, is the ceiling compressBitmap aims for with every thumbnail it
     * builds.
     */
    private static final int THUMBNAIL_LIMIT_BYTES = 32 * 1024;
    /**
     * Unknown actions are rejected here before the thread hop, so a new action has to be added
     * both to this set and to the switch in performAction, or to the registerApp branch.
     */
    private static final Set<String> SUPPORTED_ACTIONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "registerApp", "checkUniversalLinkReady", "isWechatInstalled", "sendAuthRequest", "shareText", "shareImage",
            "shareVideo", "shareWebpage", "shareMiniProgram", "requestPayment", "requestSubscribeMessage", "openCustomerService",
            "launchMiniProgram"
    )));
    /**
     * Downloads run here so that HTTP never blocks the UI thread; a cached pool starts a new
     * thread only when no idle one is free.
     */
    private static final ExecutorService IMAGE_EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Held weakly so these static fields do not keep a destroyed Activity alive; it is empty until
     * initialize, and while empty, requests are answered with an error.
     */
    private static WeakReference<Activity> activityReference = new WeakReference<>(null);
    /**
     * Created lazily by ensureApi and replaced outright by registerApp; performAction checks it
     * for null before any SDK call other than registerApp.
     */
    private static IWXAPI wxApi;
    /**
     * Read by ensureApi and copied into every payment request, so registerApp must run before
     * payment if a different app id is needed.
     */
    private static String appId = DEFAULT_APP_ID;
    /**
     * An empty string means no login is in flight; sendAuthRequest and requestPayment both check
     * both pending ids, so at most one login or payment is outstanding.
     */
    private static String pendingAuthRequestId = "";
    private static String pendingPaymentRequestId = "";
    private static String pendingAuthState = "";
    /**
     * One shared value, overwritten by each login or payment request that passes validation and
     * read by onActivityResume when it arms the timer.
     */
    private static long pendingReturnCallbackDelayMs;
    /**
     * Snapshots taken in onActivityPause; resume arms the timer only for ids that were already
     * pending when the app went to WeChat.
     */
    private static String pausedAuthRequestId = "";
    private static String pausedPaymentRequestId = "";
    /**
     * Non-null exactly while a delayed interrupt check is posted on MAIN_HANDLER; it is cleared
     * whenever that post is removed or runs.
     */
    private static Runnable returnCheck;
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Unlike login and payment, this id is not checked before a new launch, so a second launch
     * overwrites it and only the latest one gets a callback reply.
     */
    private static String pendingMiniProgramRequestId = "";

    /**
     * Kept in one static field because removeScriptEventListener must receive the same instance
     * that was added.
     */
    private final static JsbBridgeWrapper.OnScriptEventListener WECHAT_REQUEST_LISTENER = CocosNativeWechat::handleBridgeRequest;

    /**
     * Lets image callbacks throw IOException, which executeImageTask turns into an error reply for
     * the request.
     */
    private interface BitmapConsumer {
        void consume(@NonNull Bitmap bitmap) throws IOException;
    }

    private final static IWXAPIEventHandler EVENT_HANDLER = new IWXAPIEventHandler() {
        /** 不处理微信发起的请求。 */
        @Override
        public void onReq(BaseReq req) {
        }

        /** 将支付、拉起小程序和授权等微信回调交给统一处理。 */
        @Override
        public void onResp(BaseResp resp) {
            handleResponse(resp);
        }
    };

    /** 静态工具类不可实例化。 */
    private CocosNativeWechat() {
    }

    /** 校验小程序环境值。 */
    private static boolean isValidMiniProgramType(int value) {
        // Accepts any int between the release and preview constants, both inclusive;
        // shareMiniProgram and launchMiniProgram both reject anything else before building a
        // request.
        return value >= WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
                && value <= WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
    }

    /** 将位图缩放并压缩为不超过大小限制的 JPEG 缩略图，质量降到底后继续减半尺寸。 */
    private static byte[] compressBitmap(@NonNull Bitmap source, int limitBytes) throws IOException {
        // Caps the longer side at 300 px and never enlarges; 1200x800 gives ratio 0.25 and
        // 300x200, while 200x100 keeps ratio 1 and its size.
        float ratio = Math.min(1f, 300f / Math.max(source.getWidth(), source.getHeight()));
        Bitmap candidate = Bitmap.createScaledBitmap(source,
                Math.max(1, Math.round(source.getWidth() * ratio)),
                Math.max(1, Math.round(source.getHeight() * ratio)), true);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try {
            // Ends only by returning bytes that fit or by throwing once a 1x1 image still does not
            // fit.
            while (true) {
                // Tries qualities 90, 80 down to 10, nine encodes per size, and keeps the first
                // one within the limit.
                for (int quality = 90; quality >= 10; quality -= 10) {
                    // Reuses one buffer, so each attempt must start empty or sizes would add up.
                    byteStream.reset();
                    if (!candidate.compress(Bitmap.CompressFormat.JPEG, quality, byteStream)) {
                        throw new IOException("微信缩略图编码失败");
                    }
                    if (byteStream.size() <= limitBytes) {
                        return byteStream.toByteArray();
                    }
                }
                // 1x1 cannot shrink further, so this is the only way out of the loop when the
                // limit cannot be met.
                if (candidate.getWidth() == 1 && candidate.getHeight() == 1) {
                    throw new IOException("微信缩略图无法压缩到大小限制以内");
                }
                // Halves both sides and keeps each at least 1, so 300x200 becomes 150x100 and
                // 300x1 becomes 150x1.
                Bitmap smaller = Bitmap.createScaledBitmap(candidate,
                        Math.max(1, candidate.getWidth() / 2),
                        Math.max(1, candidate.getHeight() / 2), true);
                // The candidate can be the caller's own bitmap, which executeImageTask recycles,
                // so only intermediates made here are freed.
                if (candidate != source) {
                    candidate.recycle();
                }
                candidate = smaller;
            }
        } finally {
            // Frees the last intermediate on both return and throw; the returned bytes are a copy
            // and do not depend on it.
            if (candidate != source) {
                candidate.recycle();
            }
        }
    }

    /** 从 JS 请求读取并登记延迟回调配置。 */
    private static boolean configureReturnCallbackDelay(@NonNull String requestId, @NonNull JSONObject message) {
        // opt gives null for a missing key, so the field is required; 1500 passes, while 1500.5,
        // -1 and the string "1500" are all rejected.
        Object value = message.opt("returnCallbackDelayMs");
        if (!(value instanceof Number)
                || ((Number) value).doubleValue() != ((Number) value).longValue()
                || ((Number) value).doubleValue() < 0
                || ((Number) value).doubleValue() > Integer.MAX_VALUE) {
            // The id is not pending yet at this point, so this error clears no login or payment
            // state.
            dispatchError(requestId, -1, "微信返回等待时间必须是非负 32 位整数毫秒");
            return false;
        }
        pendingReturnCallbackDelayMs = ((Number) value).longValue();
        return true;
    }

    /** 输出不带载荷的错误响应。 */
    private static void dispatchError(@NonNull String id, int code, String errorStr) {
        dispatchResponse(id, null, false, code, errorStr, null);
    }

    /** 清理对应的进行中请求，并向脚本投递响应。 */
    private static void dispatchResponse(@NonNull String requestId, String type, boolean success,
                                         int errorCode, String errorStr, JSONObject data) {
        // Any reply for a pending id ends it, whether it is a success, an SDK error or an
        // interrupt, so a new login or payment may start afterwards.
        if (requestId.equals(pendingAuthRequestId)) {
            pendingAuthRequestId = "";
            pendingAuthState = "";
            pausedAuthRequestId = "";
        }
        if (requestId.equals(pendingPaymentRequestId)) {
            pendingPaymentRequestId = "";
            pausedPaymentRequestId = "";
        }
        // The interrupt timer is removed only when neither login nor payment is still waiting.
        if (pendingAuthRequestId.isEmpty() && pendingPaymentRequestId.isEmpty()
                && returnCheck != null) {
            MAIN_HANDLER.removeCallbacks(returnCheck);
            returnCheck = null;
        }
        JSONObject response = new JSONObject();
        putJson(response, "id", requestId);
        // The type is left out for plain send results, so script can tell an immediate send reply
        // from a later SDK callback.
        if (type != null && !type.isEmpty()) {
            putJson(response, "type", type);
        }
        putJson(response, "success", success);
        putJson(response, "errorCode", errorCode);
        // A null message is written as JSON null, and data is always an object, so script can read
        // both fields without checks.
        putJson(response, "errorStr", errorStr == null ? JSONObject.NULL : errorStr);
        putJson(response, "data", data == null ? new JSONObject() : data);
        // Serialised on the calling thread, then handed to the game thread, where the script
        // bridge is called.
        String payload = response.toString();
        CocosHelper.runOnGameThread(() -> JsbBridgeWrapper.getInstance()
                .dispatchEventToScript(WECHAT_RESPONSE_EVENT, payload));
    }

    /** 只通知无载荷请求的发送结果。 */
    private static void dispatchSendResult(@NonNull String requestId, boolean sent) {
        dispatchResponse(requestId, null, sent, 0, null, null);
    }

    /** 同步下载分享图。 */
    @SuppressWarnings("resource")
    @NonNull
    private static Bitmap downloadBitmap(String imageUrl) throws IOException {
        // Null, empty and non-HTTP(S) addresses all fail with the same error before any network
        // use.
        if (imageUrl == null || imageUrl.isEmpty()) {
            throw new IOException("微信分享图片地址无效");
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            // Only HTTP(S) addresses give an HttpURLConnection; any other scheme is a bad address.
            if (!"http".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(url.getProtocol())) {
                throw new IOException("微信分享图片地址无效");
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(IMAGE_CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(IMAGE_READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.connect();
            // Anything outside 200 to 299 fails, with the status code put in the message.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("微信分享图片下载失败（HTTP " + status + "）");
            }
            try (InputStream input = connection.getInputStream()) {
                // decodeStream returns null for data it cannot decode, which is reported as
                // invalid image data.
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                if (bitmap == null) {
                    throw new IOException("微信分享图片数据无效");
                }
                return bitmap;
            }
        } finally {
            // Runs on success and on every failure after the connection is opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** 按当前应用 ID 懒创建并注册微信 API。 */
    private static void ensureApi(Context context) {
        // Only creates the API when none exists, so an app id change takes effect only through
        // registerApp, which replaces wxApi.
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(context, appId, true);
            wxApi.registerApp(appId);
        }
    }

    /** 后台下载后切回主线程执行请求，避免 HTTP 阻塞主线程。 */
    private static void executeImageTask(@NonNull String requestId, String src,
                                         @NonNull BitmapConsumer consumer) {
        IMAGE_EXECUTOR.execute(() -> {
            Bitmap bitmap;
            try {
                // Download errors are reported straight from this worker thread, falling back to a
                // fixed message when the exception has none.
                bitmap = downloadBitmap(src);
            } catch (IOException e) {
                dispatchError(requestId, -1, e.getLocalizedMessage() == null ? "微信分享图片下载失败" : e.getLocalizedMessage());
                return;
            }
            // Checked after the download because release may have cleared the Activity while it
            // ran; the bitmap is freed since no consumer will use it.
            Activity activity = activityReference.get();
            if (activity == null) {
                bitmap.recycle();
                dispatchError(requestId, -1, "Cocos 主 Activity 已销毁");
                return;
            }
            // The consumer runs on the UI thread, and the bitmap is recycled after it returns or
            // throws, so consumers must not keep it.
            activity.runOnUiThread(() -> {
                try {
                    consumer.consume(bitmap);
                } catch (IOException e) {
                    // getMessage may be null, in which case the reply carries a JSON null message.
                    dispatchError(requestId, -1, e.getMessage());
                } finally {
                    bitmap.recycle();
                }
            });
        });
    }

    /** 解析并校验 JS 发来的微信请求。 */
    @SuppressWarnings("LoggingSimilarMessage")
    private static void handleBridgeRequest(String payload) {
        JSONObject message;
        try {
            message = new JSONObject(payload);
        } catch (JSONException e) {
            Log.e(TAG, "Cocos 官方桥收到的微信请求不是合法 JSON", e);
            return;
        }
        String action = message.optString("action", "");
        String id = message.optString("id", "");
        JSONObject data = message.optJSONObject("data");
        // Without an id no reply can be matched by script, so this case is only logged.
        if (id.isEmpty()) {
            Log.e(TAG, "Cocos 官方桥收到的微信请求缺少 id");
            return;
        }
        // data must be a JSON object; a missing or non-object value gets an error reply under the
        // given id.
        if (action.isEmpty() || data == null) {
            dispatchError(id, -1, "微信请求缺少 action 或 data");
            return;
        }
        if (!SUPPORTED_ACTIONS.contains(action)) {
            dispatchError(id, -1, "微信原生桥不支持接口 " + action);
            return;
        }
        Activity activity = activityReference.get();
        if (activity == null) {
            dispatchError(id, -1, "Cocos 主 Activity 已销毁");
            return;
        }
        // SDK calls and the checks in performAction happen on the UI thread, using the Activity
        // captured at this moment.
        activity.runOnUiThread(() -> performAction(activity, action, id, data));
    }

    /** 处理微信回调 Activity 转交的 Intent。 */
    public static boolean handleIntent(@NonNull Context context, Intent intent) {
        // Returning false tells the callback Activity the Intent was not handled; without consent
        // no SDK object is created.
        if (!CocosNativePrivacyAuthorization.isPrivacyAuthorized(context)) {
            Log.w(TAG, "用户未同意隐私协议，已忽略微信回调 Intent");
            return false;
        }
        // Uses the application context so the API created here does not hold the callback
        // Activity.
        ensureApi(context.getApplicationContext());
        IWXAPI api = wxApi;
        // The SDK parses the Intent and passes any result to EVENT_HANDLER, which leads to
        // handleResponse.
        return api != null && api.handleIntent(intent, EVENT_HANDLER);
    }

    /** 将微信原始授权、支付或拉起结果转换为统一 Cocos 回调。 */
    private static void handleResponse(BaseResp resp) {
        if (resp == null) return;
        String expectedRequestId;
        String type = "";
        JSONObject data = new JSONObject();
        // A non-empty state must equal the one sent; pending "abc" with reply "xyz" is dropped and
        // stays pending until the timer or release, while an empty state is accepted.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH && resp instanceof SendAuth.Resp) {
            expectedRequestId = pendingAuthRequestId;
            type = "SendAuthResp";
            SendAuth.Resp auth = (SendAuth.Resp) resp;
            if (!nullToEmpty(auth.state).isEmpty() && !auth.state.equals(pendingAuthState)) {
                return;
            }
            putJson(data, "code", nullToEmpty(auth.code));
            putJson(data, "country", nullToEmpty(auth.country));
            putJson(data, "lang", nullToEmpty(auth.lang));
            putJson(data, "state", nullToEmpty(auth.state));
        } else if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Payment results carry no data fields; only the error code and message reach script.
            expectedRequestId = pendingPaymentRequestId;
            type = "PayResp";
        } else if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM
                && resp instanceof WXLaunchMiniProgram.Resp) {
            // Cleared at once and not checked against the transaction, so the latest launch id
            // receives this reply.
            expectedRequestId = pendingMiniProgramRequestId;
            pendingMiniProgramRequestId = "";
            type = "WXLaunchMiniProgramResp";
            putJson(data, "extMsg", nullToEmpty(((WXLaunchMiniProgram.Resp) resp).extMsg));
        } else {
            expectedRequestId = "";
        }
        // For login and payment, a non-empty transaction must equal the pending id, as both send
        // the request id as transaction; an empty transaction is accepted.
        if (expectedRequestId.isEmpty()
                || (("SendAuthResp".equals(type) || "PayResp".equals(type))
                && !nullToEmpty(resp.transaction).isEmpty() && !resp.transaction.equals(expectedRequestId))) {
            return;
        }
        // Success means exactly ERR_OK; the SDK code and message are passed through unchanged.
        dispatchResponse(expectedRequestId, type, resp.errCode == BaseResp.ErrCode.ERR_OK,
                resp.errCode, resp.errStr, data);
    }

    /** 绑定当前 Activity 并注册 Cocos 桥的微信请求监听。 */
    public static void initialize(@NonNull Activity activity) {
        // A new Activity replaces the old one, and pause, resume and release from any other
        // Activity are then ignored by their identity checks.
        activityReference = new WeakReference<>(activity);
        JsbBridgeWrapper bridge = JsbBridgeWrapper.getInstance();
        // Removing first makes repeated initialize calls leave one registration instead of
        // several.
        bridge.removeScriptEventListener(WECHAT_REQUEST_EVENT, WECHAT_REQUEST_LISTENER);
        bridge.addScriptEventListener(WECHAT_REQUEST_EVENT, WECHAT_REQUEST_LISTENER);
    }

    /** 拉起小程序。 */
    private static void launchMiniProgram(@NonNull String requestId, @NonNull JSONObject data) {
        // Reads the key miniProgramType with a capital P; shareMiniProgram reads miniprogramType.
        int miniProgramType = data.optInt("miniProgramType", WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE);
        if (!isValidMiniProgramType(miniProgramType)) {
            dispatchError(requestId, -1, "微信小程序环境参数无效");
            return;
        }
        WXLaunchMiniProgram.Req request = new WXLaunchMiniProgram.Req();
        request.userName = data.optString("userName", "");
        request.path = data.optString("path", "");
        request.miniprogramType = miniProgramType;
        // Set before sending so a refusal can undo it. When the send succeeds, script gets this
        // untyped send reply and later a second reply with the same id from handleResponse.
        pendingMiniProgramRequestId = requestId;
        boolean sent = wxApi.sendReq(request);
        if (!sent) {
            pendingMiniProgramRequestId = "";
        }
        dispatchSendResult(requestId, sent);
    }

    /** 将 null 视为空字符串。 */
    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /** 暂停时取消等待计时，并记录进行中的授权和支付请求。 */
    public static void onActivityPause(@NonNull Activity activity) {
        if (activityReference.get() != activity) {
            return;
        }
        // Leaving for WeChat stops the countdown, so the wait is measured only from the return to
        // the game.
        if (returnCheck != null) {
            MAIN_HANDLER.removeCallbacks(returnCheck);
            returnCheck = null;
        }
        // Copies whatever is pending, possibly nothing; resume uses these to decide whether to arm
        // the timer.
        pausedAuthRequestId = pendingAuthRequestId;
        pausedPaymentRequestId = pendingPaymentRequestId;
    }

    /** 恢复时对暂停前进行中的请求开始等待，期限到达仍未回调则投递中断错误；已有等待期时保留原计时。 */
    public static void onActivityResume(@NonNull Activity activity) {
        // An armed timer keeps its original deadline, and with nothing paused there is nothing to
        // wait for.
        if (activityReference.get() != activity || returnCheck != null
                || (pausedAuthRequestId.isEmpty() && pausedPaymentRequestId.isEmpty())) {
            return;
        }
        String authRequestId = pausedAuthRequestId;
        String paymentRequestId = pausedPaymentRequestId;
        // Errors only ids that are still pending and unchanged; a callback that arrived in time
        // has already cleared them. With a delay of 3000, an id with no reply 3 s after resume
        // gets code -2.
        returnCheck = () -> {
            returnCheck = null;
            if (!authRequestId.isEmpty() && authRequestId.equals(pendingAuthRequestId)) {
                dispatchError(authRequestId, -2, "微信授权已中断，请重试");
            }
            if (!paymentRequestId.isEmpty() && paymentRequestId.equals(pendingPaymentRequestId)) {
                dispatchError(paymentRequestId, -2, "微信支付流程已中断，请查询订单结果");
            }
        };
        // A delay of 0 runs the check on the next pass of the main looper.
        MAIN_HANDLER.postDelayed(returnCheck, pendingReturnCallbackDelayMs);
    }

    /** 打开微信客服会话。 */
    private static void openCustomerService(@NonNull String requestId, @NonNull JSONObject data) {
        WXOpenCustomerServiceChat.Req request = new WXOpenCustomerServiceChat.Req();
        // Reads the lowercase key corpid; empty strings are sent when fields are missing, and the
        // SDK decides the send result.
        request.corpId = data.optString("corpid", "");
        request.url = data.optString("url", "");
        dispatchSendResult(requestId, wxApi.sendReq(request));
    }

    /** 在主线程执行微信 SDK 调用。 */
    @SuppressWarnings("LoggingSimilarMessage")
    private static void performAction(@NonNull Activity activity, @NonNull String action,
                                      @NonNull String requestId, @NonNull JSONObject data) {
        // Consent is checked for every action, registerApp included, and a refusal uses code -2,
        // like the interrupt errors.
        if (!CocosNativePrivacyAuthorization.isPrivacyAuthorized(activity)) {
            dispatchError(requestId, -2, "用户尚未同意隐私协议，已拒绝调用微信 SDK");
            return;
        }
        // Handled before ensureApi so the API is built with the requested app id instead of the
        // current one.
        if ("registerApp".equals(action)) {
            registerApp(activity, requestId, data);
            return;
        }
        ensureApi(activity.getApplicationContext());
        if (wxApi == null) {
            dispatchError(requestId, -1, "微信 SDK 初始化失败");
            return;
        }
        switch (action) {
            // The answer is carried in the success flag, with error code 0.
            case "isWechatInstalled" -> dispatchResponse(requestId, null, wxApi.isWXAppInstalled(), 0, null, null);
            // This action is accepted but always answered with an error on Android.
            case "checkUniversalLinkReady" -> dispatchError(requestId, -1, "微信 Universal Link 自检仅支持 iOS");
            case "shareText" -> shareText(requestId, data);
            case "shareImage" -> shareImage(requestId, data);
            case "shareVideo" -> shareVideo(requestId, data);
            case "shareWebpage" -> shareWebpage(requestId, data);
            case "shareMiniProgram" -> shareMiniProgram(requestId, data);
            case "sendAuthRequest" -> sendAuthRequest(requestId, data);
            case "requestPayment" -> requestPayment(requestId, data);
            case "requestSubscribeMessage" -> requestSubscribeMessage(requestId, data);
            case "openCustomerService" -> openCustomerService(requestId, data);
            case "launchMiniProgram" -> launchMiniProgram(requestId, data);
            default -> dispatchError(requestId, -1, "未实现的微信接口");
        }
    }

    /** 向 JSON 载荷追加字段。 */
    private static void putJson(@NonNull JSONObject target, @NonNull String key, Object value) {
        // JSONObject.put throws for NaN or infinite numbers; the field is then logged and left out
        // instead of failing the reply.
        try {
            target.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "构造微信响应 JSON 失败", e);
        }
    }

    /** 按请求的应用 ID 重新创建并注册微信 API。 */
    private static void registerApp(@NonNull Activity activity, @NonNull String requestId, @NonNull JSONObject data) {
        // Falls back to the default id when appid is missing, and replaces any existing API object
        // outright.
        appId = data.optString("appid", DEFAULT_APP_ID);
        wxApi = WXAPIFactory.createWXAPI(activity.getApplicationContext(), appId, true);
        // The registration result from the SDK is returned as the success flag.
        dispatchResponse(requestId, null, wxApi.registerApp(appId), 0, null, null);
    }

    /** 中断进行中的请求并解除桥接，只对当前绑定的 Activity 生效。 */
    public static void release(@NonNull Activity activity) {
        if (activityReference.get() != activity) {
            return;
        }
        // These errors go through dispatchResponse, which clears the pending ids, so a later
        // initialize starts clean.
        if (!pendingAuthRequestId.isEmpty()) {
            dispatchError(pendingAuthRequestId, -2, "微信授权已中断");
        }
        if (!pendingPaymentRequestId.isEmpty()) {
            dispatchError(pendingPaymentRequestId, -2, "微信支付流程已中断，请查询订单结果");
        }
        // dispatchResponse may already have removed the timer once both ids were cleared; this
        // covers a timer that was armed with nothing pending.
        if (returnCheck != null) {
            MAIN_HANDLER.removeCallbacks(returnCheck);
            returnCheck = null;
        }
        pausedAuthRequestId = "";
        pausedPaymentRequestId = "";
        // After this, handleBridgeRequest answers every request with an error until initialize
        // binds an Activity again.
        activityReference.clear();
        JsbBridgeWrapper.getInstance().removeScriptEventListener(WECHAT_REQUEST_EVENT, WECHAT_REQUEST_LISTENER);
    }

    /** 同一时间只允许一个授权或支付请求，防止回调串单。 */
    private static void requestPayment(@NonNull String requestId, @NonNull JSONObject data) {
        // Login and payment share one slot, so either blocks the other, and the reply callback can
        // be matched to a single id.
        if (!pendingAuthRequestId.isEmpty() || !pendingPaymentRequestId.isEmpty()) {
            dispatchError(requestId, -1, "已有微信授权或支付正在进行");
            return;
        }
        // Validated before anything is marked pending, so a bad delay leaves no state behind.
        if (!configureReturnCallbackDelay(requestId, data)) return;
        PayReq request = new PayReq();
        // The transaction is the request id, which handleResponse compares against the pending id.
        request.transaction = requestId;
        request.appId = appId;
        request.partnerId = data.optString("partnerId", "");
        request.prepayId = data.optString("prepayId", "");
        // A fixed package value is sent on every payment; the other signed fields come from data
        // as given.
        request.packageValue = "Sign=WXPay";
        request.nonceStr = data.optString("nonceStr", "");
        request.timeStamp = data.optString("timeStamp", "");
        request.sign = data.optString("sign", "");
        // Marked pending before sending so the refusal error below, matching this id, clears it
        // again. No reply is sent on success; the one reply comes from handleResponse, the timer
        // or release.
        pendingPaymentRequestId = requestId;
        if (!wxApi.sendReq(request)) {
            dispatchError(requestId, -1, "微信 SDK 拒绝了支付请求");
        }
    }

    /** 单独请求订阅消息授权。 */
    private static void requestSubscribeMessage(@NonNull String requestId, @NonNull JSONObject data) {
        SubscribeMessage.Req request = new SubscribeMessage.Req();
        // Scene defaults to 0 when missing; the reply reports only whether the SDK accepted the
        // send.
        request.scene = data.optInt("scene", 0);
        request.templateID = data.optString("templateId", "");
        request.reserved = data.optString("reserved", "");
        dispatchSendResult(requestId, wxApi.sendReq(request));
    }

    /** 发起微信登录授权。 */
    private static void sendAuthRequest(@NonNull String requestId, @NonNull JSONObject data) {
        if (!pendingAuthRequestId.isEmpty() || !pendingPaymentRequestId.isEmpty()) {
            dispatchError(requestId, -1, "已有微信授权或支付正在进行");
            return;
        }
        if (!configureReturnCallbackDelay(requestId, data)) return;
        SendAuth.Req request = new SendAuth.Req();
        request.transaction = requestId;
        request.scope = data.optString("scope", "snsapi_userinfo");
        // An empty state here means handleResponse skips the state check for the reply.
        request.state = data.optString("state", "");
        pendingAuthRequestId = requestId;
        pendingAuthState = request.state;
        if (!wxApi.sendReq(request)) {
            dispatchError(requestId, -1, "微信 SDK 拒绝了授权请求");
        }
    }

    /** 有封面地址时先下载并压缩缩略图，再发送富媒体消息。 */
    private static void sendMediaMessage(@NonNull String requestId, @NonNull WXMediaMessage message,
                                         int scene, String thumbSrc) {
        // Without a cover the message goes out at once with no thumbnail and stays on the calling
        // UI thread.
        if (thumbSrc.isEmpty()) {
            sendMediaMessageNow(requestId, message, scene);
            return;
        }
        // Compression runs on the UI thread; if it fails, the error reply is sent and the message
        // is not.
        executeImageTask(requestId, thumbSrc, bitmap -> {
            message.thumbData = compressBitmap(bitmap, THUMBNAIL_LIMIT_BYTES);
            sendMediaMessageNow(requestId, message, scene);
        });
    }

    /** 发送已准备完成的富媒体消息。 */
    private static void sendMediaMessageNow(@NonNull String requestId, @NonNull WXMediaMessage message, int scene) {
        SendMessageToWX.Req request = new SendMessageToWX.Req();
        request.message = message;
        request.scene = scene;
        // The reply reflects only whether the SDK accepted the request, not whether the user
        // finished sharing.
        dispatchSendResult(requestId, wxApi.sendReq(request));
    }

    /** 分享图片。 */
    private static void shareImage(@NonNull String requestId, @NonNull JSONObject data) {
        // A missing src becomes an empty string, which downloadBitmap rejects with an error reply.
        String src = data.optString("src", "");
        int scene = data.optInt("scene", SendMessageToWX.Req.WXSceneSession);
        executeImageTask(requestId, src, bitmap -> {
            WXImageObject imageObject = new WXImageObject(bitmap);
            WXMediaMessage message = new WXMediaMessage();
            message.mediaObject = imageObject;
            // The thumbnail is taken from the same downloaded bitmap, which is freed after this
            // callback returns.
            message.thumbData = compressBitmap(bitmap, THUMBNAIL_LIMIT_BYTES);
            SendMessageToWX.Req request = new SendMessageToWX.Req();
            request.message = message;
            request.scene = scene;
            dispatchSendResult(requestId, wxApi.sendReq(request));
        });
    }

    /** 分享小程序。 */
    private static void shareMiniProgram(@NonNull String requestId, @NonNull JSONObject data) {
        // Checked before any object is built, so an invalid environment sends nothing.
        int miniProgramType = data.optInt("miniprogramType", WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE);
        if (!isValidMiniProgramType(miniProgramType)) {
            dispatchError(requestId, -1, "微信小程序环境参数无效");
            return;
        }
        WXMiniProgramObject mini = new WXMiniProgramObject();
        mini.userName = data.optString("userName", "");
        mini.path = data.optString("path", "");
        mini.webpageUrl = data.optString("webpageUrl", "");
        mini.withShareTicket = data.optBoolean("withShareTicket", false);
        mini.miniprogramType = miniProgramType;
        WXMediaMessage message = new WXMediaMessage(mini);
        message.title = data.optString("title", "");
        message.description = data.optString("description", "");
        // Always shares to a chat (WXSceneSession), whatever scene the data holds.
        sendMediaMessage(requestId, message, SendMessageToWX.Req.WXSceneSession,
                data.optString("coverUrl", ""));
    }

    /** 分享纯文本。 */
    private static void shareText(@NonNull String requestId, @NonNull JSONObject data) {
        // The same text is used as the message body and its description.
        String text = data.optString("text", "");
        WXTextObject textObject = new WXTextObject();
        textObject.text = text;
        WXMediaMessage message = new WXMediaMessage();
        message.mediaObject = textObject;
        message.description = text;
        SendMessageToWX.Req request = new SendMessageToWX.Req();
        request.message = message;
        request.scene = data.optInt("scene", SendMessageToWX.Req.WXSceneSession);
        dispatchSendResult(requestId, wxApi.sendReq(request));
    }

    /** 分享视频。 */
    private static void shareVideo(@NonNull String requestId, @NonNull JSONObject data) {
        WXVideoObject videoObject = new WXVideoObject();
        videoObject.videoUrl = data.optString("videoUrl", "");
        videoObject.videoLowBandUrl = data.optString("videoLowBandUrl", "");
        WXMediaMessage message = new WXMediaMessage(videoObject);
        message.title = data.optString("title", "");
        message.description = data.optString("description", "");
        // Scene defaults to a chat when missing; the cover, if any, becomes the thumbnail via
        // sendMediaMessage.
        sendMediaMessage(requestId, message, data.optInt("scene", SendMessageToWX.Req.WXSceneSession),
                data.optString("coverUrl", ""));
    }

    /** 分享网页。 */
    private static void shareWebpage(@NonNull String requestId, @NonNull JSONObject data) {
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = data.optString("webpageUrl", "");
        WXMediaMessage message = new WXMediaMessage(webpageObject);
        message.title = data.optString("title", "");
        message.description = data.optString("description", "");
        // Same path as shareVideo: optional cover thumbnail, then one send reply under the request
        // id.
        sendMediaMessage(requestId, message, data.optInt("scene", SendMessageToWX.Req.WXSceneSession),
                data.optString("coverUrl", ""));
    }
}
