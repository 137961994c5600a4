/*
 * Connects script requests to the QQ SDK. handleRequest parses a JSON message from the script
 * event and moves to the UI thread. There performAction checks the activity, privacy consent and
 * configuration, then runs an install check, a login or a share. Only one login or share can be
 * pending at a time: the static pendingListener holds it, and its finishRequest sends one response
 * through respond, which posts the JSON to the game thread. initialize must run before requests
 * arrive, and the host activity must forward onActivityResult so the SDK can deliver results.
 * release ends any pending request when that activity goes away.
 */
package com.cocos.game.qq;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.alrorio.qyj.R;
import com.cocos.game.privacy.CocosNativePrivacyAuthorization;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridgeWrapper;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public final class CocosNativeQQ {
    private static final String REQUEST_EVENT = "qyj_qq_request";
    private static final String RESPONSE_EVENT = "qyj_qq_response";

    /**
     * Weak so the static field does not keep a destroyed activity alive; it starts empty, so get()
     * returns null before initialize.
     */
    private static WeakReference<Activity> activityReference = new WeakReference<>(null);
    /**
     * Created on the first login or share and reused by every later one.
     */
    private static Tencent tencent;
    /**
     * Non-null while a login or share waits for its SDK callback; only finishRequest clears it,
     * which makes it the single gate for answering such a request.
     */
    private static QqResponseListener pendingListener;
    /**
     * Kept as one stored instance so removeScriptEventListener receives the same object that was
     * added; a fresh method reference on each call would be a new object.
     */
    private static final JsbBridgeWrapper.OnScriptEventListener REQUEST_LISTENER =
            CocosNativeQQ::handleRequest;

    private CocosNativeQQ() {
    }

    /**
     * Removing before adding keeps a repeated initialize, such as one from a recreated activity,
     * from registering the listener twice; the newest activity replaces the stored one.
     */
    public static void initialize(Activity activity) {
        activityReference = new WeakReference<>(activity);
        JsbBridgeWrapper bridge = JsbBridgeWrapper.getInstance();
        bridge.removeScriptEventListener(REQUEST_EVENT, REQUEST_LISTENER);
        bridge.addScriptEventListener(REQUEST_EVENT, REQUEST_LISTENER);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Copied to a local so the null check and the forwarded listener are the same value.
        QqResponseListener listener = pendingListener;
        // Only forward results of the QQ SDK's login and share requests.
        if (listener != null && (requestCode == 11101
                || requestCode == 10103
                || requestCode == 10104
                || requestCode == 11103
                || requestCode == 11104)) {
            Tencent.onActivityResultData(requestCode, resultCode, data, listener);
        }
    }

    public static void release(Activity activity) {
        // A release from an older activity is ignored, so it cannot undo state set by a newer
        // activity's initialize.
        if (activityReference.get() != activity) return;
        if (pendingListener != null) {
            // Fails the pending request with 1006 before the reference is cleared, so the script
            // is not left waiting.
            pendingListener.finishRequest(
                    1006,
                    "QQ \u64cd\u4f5c\u4e2d\u65ad\uff1a\u5e94\u7528\u9875\u9762\u5df2\u9500\u6bc1",
                    null,
                    null);
        }
        activityReference.clear();
        JsbBridgeWrapper.getInstance().removeScriptEventListener(REQUEST_EVENT, REQUEST_LISTENER);
    }

    private static void handleRequest(String message) {
        try {
            JSONObject request = new JSONObject(message);
            // getString throws when the id is missing, and the catch below only logs, so such a
            // message gets no response at all.
            String id = request.getString("id");
            // A missing action is answered as an unsupported one.
            String action = request.optString("action");
            JSONObject data = request.optJSONObject("data");
            // Once the id is known every request is answered, also one without a data object.
            if (data == null) {
                respond(id, 1002, "QQ \u8bf7\u6c42\u53c2\u6570\u9519\u8bef", null, null);
                return;
            }
            Activity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                respond(id, 1006, "Android \u4e3b\u9875\u9762\u4e0d\u53ef\u7528", null, null);
                return;
            }
            // The captured activity is checked again in performAction because it may finish before
            // the posted task runs.
            activity.runOnUiThread(() -> performAction(activity, id, action, data));
        } catch (JSONException exception) {
            Log.e("QYJQQ", "QQ \u539f\u751f\u8bf7\u6c42\u683c\u5f0f\u9519\u8bef", exception);
        }
    }

    private static void performAction(Activity activity, String id, String action, JSONObject data) {
        // Also rejects the request when initialize has since stored a different activity.
        if (activityReference.get() != activity || activity.isFinishing()) {
            respond(id, 1006, "Android \u4e3b\u9875\u9762\u5df2\u9500\u6bc1", null, null);
            return;
        }
        // Without consent the request fails with 1003 before anything reaches QQ, and an existing
        // SDK instance is told permission is not granted.
        if (!CocosNativePrivacyAuthorization.isPrivacyAuthorized(activity)) {
            if (tencent != null) Tencent.setIsPermissionGranted(false);
            respond(id, 1003, "\u8bf7\u5148\u540c\u610f\u9690\u79c1\u534f\u8bae\u540e\u4f7f\u7528 QQ", null, null);
            return;
        }
        try {
            // The install check needs no app id and does not take the pending slot, so it is
            // answered even while a login or share is running.
            if ("isQQInstalled".equals(action)) {
                boolean installed = true;
                try {
                    // Only a NameNotFoundException from this lookup turns installed to false.
                    activity.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
                } catch (PackageManager.NameNotFoundException exception) {
                    installed = false;
                }
                respond(id, 0, "", new JSONObject().put("installed", installed), null);
                return;
            }
            if (!"login".equals(action) && !"shareToQQ".equals(action) && !"shareToQzone".equals(action)) {
                respond(id, 1002, "\u4e0d\u652f\u6301\u7684 QQ \u64cd\u4f5c", null, null);
                return;
            }
            // A second login or share gets 1004, and the one already running is left untouched.
            if (pendingListener != null) {
                respond(id, 1004, "\u5df2\u6709 QQ \u6388\u6743\u6216\u5206\u4eab\u6b63\u5728\u8fdb\u884c", null, null);
                return;
            }
            // The app id and the callback scheme "tencent<appId>" must be configured together.
            String appId = activity.getString(R.string.qq_app_id);
            // For example, app id "1234" requires the callback scheme "tencent1234"; a non-numeric
            // or empty id, or a scheme built for another id, gets 1007.
            if (!appId.matches("[0-9]+")
                    || !activity.getString(R.string.qq_callback_scheme)
                    .equals("tencent" + appId)) {
                respond(id, 1007,
                        "\u8bf7\u540c\u6b65\u914d\u7f6e QQ \u4e92\u8054 App ID \u548c\u56de\u8c03 Scheme", null, null);
                return;
            }
            // Consent was confirmed above, so permission is granted to the SDK before the instance
            // is created or used.
            Tencent.setIsPermissionGranted(true);
            if (tencent == null) {
                // Built with the application context, so the shared instance does not hold on to
                // the activity.
                tencent = Tencent.createInstance(
                        appId, activity.getApplicationContext(), activity.getPackageName() + ".qyj-qq");
            }
            // A null instance is reported as 1007; no listener has been stored yet, so the pending
            // slot stays free.
            if (tencent == null) {
                respond(id, 1007,
                        "QQ SDK \u521d\u59cb\u5316\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5 App ID \u548c Manifest \u56de\u8c03\u914d\u7f6e",
                        null, null);
                return;
            }
            // From here on, failures must go through pendingListener.finishRequest so the slot is
            // released; the catch blocks below find this listener by its request id.
            pendingListener = new QqResponseListener(id, "login".equals(action));
            if ("login".equals(action)) {
                // A negative return means the login was not started. The null check covers a
                // callback that already finished the request during the call.
                int result = tencent.login(activity, "get_simple_userinfo", pendingListener);
                if (result < 0 && pendingListener != null) {
                    pendingListener.finishRequest(
                            1006, "\u65e0\u6cd5\u53d1\u8d77 QQ \u6388\u6743", null, result);
                }
                return;
            }
            // Shares require a type; a missing one throws JSONException, and the catch below
            // finishes this pending request with 1002.
            if ("image".equals(data.getString("type"))) {
                prepareImage(activity, pendingListener, action, data);
                return;
            }
            if ("webpage".equals(data.getString("type"))) {
                shareWebpage(activity, pendingListener, action, data);
                return;
            }
            // Any type other than image or webpage ends the pending request with 1002.
            pendingListener.finishRequest(
                    1002, "\u4e0d\u652f\u6301\u7684 QQ \u5206\u4eab\u7c7b\u578b", null, null);
        } catch (JSONException | IllegalArgumentException exception) {
            // A matching id means this request holds the slot and must release it. Otherwise the
            // exception came before the listener was stored, and a plain response is enough.
            QqResponseListener listener = pendingListener;
            if (listener != null && listener.requestId.equals(id)) {
                listener.finishRequest(
                        1002,
                        "QQ \u8bf7\u6c42\u53c2\u6570\u9519\u8bef\uff1a" + exception.getMessage(),
                        null,
                        null);
            } else {
                respond(id, 1002, "QQ \u8bf7\u6c42\u53c2\u6570\u9519\u8bef", null, null);
            }
        } catch (RuntimeException exception) {
            // SDK runtime failures follow the same pattern with code 1006.
            QqResponseListener listener = pendingListener;
            if (listener != null && listener.requestId.equals(id)) {
                listener.finishRequest(
                        1006,
                        "QQ SDK \u8c03\u7528\u5931\u8d25\uff1a" + exception.getMessage(),
                        null,
                        null);
            } else {
                respond(id, 1006, "QQ SDK \u8c03\u7528\u5931\u8d25", null, null);
            }
        }
    }

    private static void prepareImage(
            Activity activity, QqResponseListener listener, String action, JSONObject data)
            throws JSONException {
        String rawPath = data.getString("imagePath");
        String localPath = rawPath.startsWith("file://") ? Uri.parse(rawPath).getPath() : rawPath;
        // Title and description are read here, before the thread starts, so the worker never
        // touches the JSON object.
        String title = data.optString("title", "");
        String summary = data.optString("description", "");
        // Validates and copies the image into a private snapshot off the UI thread.
        new Thread(() -> {
            try {
                // Every check below throws IOException, and the outer catch sends its message back
                // as a 1002 failure while the request stays pending until then.
                if (localPath == null || !new File(localPath).isAbsolute()) {
                    throw new IOException("\u8bf7\u63d0\u4f9b\u56fe\u7247\u7684\u672c\u5730\u7edd\u5bf9\u8def\u5f84");
                }
                File source = new File(localPath);
                // The limit is 5 * 1024 * 1024 = 5,242,880 bytes; a directory, a missing file or
                // an empty file fails too.
                if (!source.isFile() || source.length() == 0 || source.length() > 5 * 1024 * 1024) {
                    throw new IOException("\u56fe\u7247\u4e0d\u5b58\u5728\u3001\u4e3a\u7a7a\u6216\u8d85\u8fc7 5 MiB");
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decoding only the bounds reads the header without allocating pixels. This gives
                // size and MIME type, and an undecodable file leaves the width non-positive and is
                // rejected.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(localPath, options);
                if (options.outWidth <= 0 || options.outHeight <= 0 || (!"image/png".equals(options.outMimeType)
                        && !"image/jpeg".equals(options.outMimeType))) {
                    throw new IOException("QQ \u56fe\u7247\u5206\u4eab\u4ec5\u652f\u6301\u6709\u6548\u7684 JPG/PNG \u6587\u4ef6");
                }

                File externalRoot = activity.getExternalFilesDir("Images");
                if (externalRoot == null) throw new IOException("QQ \u56fe\u7247\u4e34\u65f6\u76ee\u5f55\u4e0d\u53ef\u7528");
                File temporaryDirectory = new File(externalRoot, "tmp/qyj-qq");
                if (!temporaryDirectory.isDirectory() && !temporaryDirectory.mkdirs()) {
                    throw new IOException("\u65e0\u6cd5\u521b\u5efa QQ \u56fe\u7247\u4e34\u65f6\u76ee\u5f55");
                }
                // Named by request id with an extension from the decoded type; for example, id
                // "r7" with a PNG becomes tmp/qyj-qq/r7.png under the app's external Images
                // directory.
                File snapshot = new File(temporaryDirectory,
                        listener.requestId + ("image/png".equals(options.outMimeType) ? ".png" : ".jpg"));
                // The size is counted again during the copy because the file can grow after the
                // length check; copying stops as soon as the count passes the limit.
                long bytesCopied = 0;
                try (FileInputStream input = new FileInputStream(source);
                        FileOutputStream output = new FileOutputStream(snapshot)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        bytesCopied += count;
                        if (bytesCopied > 5 * 1024 * 1024) throw new IOException("\u56fe\u7247\u8d85\u8fc7 5 MiB");
                        output.write(buffer, 0, count);
                    }
                } catch (IOException exception) {
                    // A partial snapshot is deleted before rethrowing, so a failed copy leaves no
                    // file behind.
                    if (snapshot.exists() && !snapshot.delete()) {
                        Log.w("QYJQQ", "\u65e0\u6cd5\u6e05\u7406 QQ \u56fe\u7247\u5931\u8d25\u5feb\u7167");
                    }
                    throw exception;
                }
                activity.runOnUiThread(() -> {
                    // Assigned before the checks so that clearCachedImage, or finishRequest
                    // through it, deletes the snapshot on every path below.
                    listener.cachedImage = snapshot;
                    // If the request was finished meanwhile (for example by release) or the
                    // activity was replaced, the snapshot is only deleted and nothing is shared.
                    if (pendingListener != listener || activityReference.get() != activity) {
                        listener.clearCachedImage();
                        return;
                    }
                    // Consent is checked again because it may have been withdrawn while the copy
                    // ran.
                    if (!CocosNativePrivacyAuthorization.isPrivacyAuthorized(activity)) {
                        listener.finishRequest(1003,
                                "\u9690\u79c1\u6388\u6743\u5df2\u64a4\u9500\uff0cQQ \u5206\u4eab\u5df2\u4e2d\u6b62", null, null);
                        return;
                    }
                    try {
                        Bundle parameters = new Bundle();
                        // Qzone receives the title as its summary and the path inside a list,
                        // while QQ receives title and description separately and the path as a
                        // single string.
                        if ("shareToQzone".equals(action)) {
                            parameters.putInt("req_type", 3);
                            parameters.putString("summary", title);
                            parameters.putStringArrayList("imageUrl",
                                    new ArrayList<>(Collections.singletonList(snapshot.getAbsolutePath())));
                            tencent.publishToQzone(activity, parameters, listener);
                        } else {
                            parameters.putInt("req_type", 5);
                            parameters.putString("imageLocalUrl", snapshot.getAbsolutePath());
                            parameters.putString("title", title);
                            parameters.putString("summary", summary);
                            tencent.shareToQQ(activity, parameters, listener);
                        }
                    } catch (RuntimeException exception) {
                        listener.finishRequest(1006,
                                "QQ \u56fe\u7247\u5206\u4eab\u5931\u8d25\uff1a" + exception.getMessage(), null, null);
                    }
                });
            } catch (IOException exception) {
                // Reported on the UI thread like the other outcomes; if the request already ended,
                // finishRequest ignores this call.
                activity.runOnUiThread(() -> listener.finishRequest(
                        1002, exception.getMessage(), null, null));
            }
        }, "qyj-qq-image").start();
    }

    private static void shareWebpage(
            Activity activity, QqResponseListener listener, String action, JSONObject data)
            throws JSONException {
        // A missing title or url throws here, and the caller's catch turns that into 1002 for this
        // pending request.
        String title = data.getString("title");
        String target = data.getString("url");
        if (title.trim().isEmpty() || !target.matches("(?i)^https?://\\S+$")) {
            listener.finishRequest(1002,
                    "QQ \u94fe\u63a5\u5206\u4eab\u9700\u8981\u6807\u9898\u548c HTTP(S) \u5730\u5740", null, null);
            return;
        }
        Bundle parameters = new Bundle();
        parameters.putString("title", title);
        parameters.putString("summary", data.optString("description", ""));
        parameters.putString("targetUrl", target);
        parameters.putString("appName", activity.getString(R.string.app_name));
        // The image is optional; an empty value means no imageUrl is sent.
        String image = data.optString("imageUrl", "");
        // Both targets use the same req_type, but Qzone takes the image as a list and QQ as a
        // single string.
        if ("shareToQzone".equals(action)) {
            parameters.putInt("req_type", 1);
            if (!image.isEmpty()) {
                parameters.putStringArrayList("imageUrl",
                        new ArrayList<>(Collections.singletonList(image)));
            }
            tencent.shareToQzone(activity, parameters, listener);
        } else {
            parameters.putInt("req_type", 1);
            if (!image.isEmpty()) parameters.putString("imageUrl", image);
            tencent.shareToQQ(activity, parameters, listener);
        }
    }

    /**
     * success is true only for code 0, a null message or data is replaced by a default, and
     * sdkCode is added only when given.
     */
    private static void respond(
            String id, int code, String message, JSONObject data, Integer platformCode) {
        try {
            JSONObject response = new JSONObject();
            response.put("id", id);
            response.put("success", code == 0);
            response.put("errorCode", code);
            response.put("errorMessage", message == null ? "QQ \u64cd\u4f5c\u5931\u8d25" : message);
            response.put("data", data == null ? new JSONObject() : data);
            if (platformCode != null) response.put("sdkCode", platformCode);
            // Serialized here, so the task posted to the game thread carries only the finished
            // string.
            String json = response.toString();
            CocosHelper.runOnGameThread(
                    () -> JsbBridgeWrapper.getInstance().dispatchEventToScript(RESPONSE_EVENT, json));
        } catch (JSONException exception) {
            Log.e("QYJQQ", "QQ \u539f\u751f\u54cd\u5e94\u7f16\u7801\u5931\u8d25", exception);
        }
    }

    /**
     * One instance per login or share; it serves as the SDK callback and also as the record of the
     * pending request.
     */
    private static final class QqResponseListener implements IUiListener {
        private final String requestId;
        private final boolean isLoginRequest;
        /**
         * Set only for image shares, so the copied file is deleted when the request ends.
         */
        private File cachedImage;

        private QqResponseListener(String requestId, boolean isLoginRequest) {
            this.requestId = requestId;
            this.isLoginRequest = isLoginRequest;
        }

        @Override
        public void onComplete(Object result) {
            // Callbacks for a request that already ended or was replaced are dropped.
            if (pendingListener != this) return;
            Activity activity = activityReference.get();
            // A missing activity is treated like withdrawn consent and ends the request with 1003.
            if (activity == null || !CocosNativePrivacyAuthorization.isPrivacyAuthorized(activity)) {
                finishRequest(1003,
                        "\u9690\u79c1\u6388\u6743\u5df2\u64a4\u9500\uff0cQQ \u64cd\u4f5c\u5df2\u4e2d\u6b62", null, null);
                return;
            }
            try {
                if (!(result instanceof JSONObject)) throw new JSONException("\u7f3a\u5c11 SDK \u7ed3\u679c");
                JSONObject response = (JSONObject) result;
                // A nonzero ret fails with that value as sdkCode; a result without ret counts as
                // success.
                if (response.has("ret") && response.getInt("ret") != 0) {
                    finishRequest(1006, "QQ \u64cd\u4f5c\u5931\u8d25", null, response.getInt("ret"));
                    return;
                }
                JSONObject data = new JSONObject();
                if (isLoginRequest) {
                    String openId = response.getString("openid");
                    String accessToken = response.getString("access_token");
                    // expires_in is read as a string and parsed, and a non-numeric value is caught
                    // below as an invalid result.
                    long expiresSeconds = Long.parseLong(response.getString("expires_in"));
                    if (openId.isEmpty() || accessToken.isEmpty() || expiresSeconds <= 0) {
                        throw new JSONException("\u6388\u6743\u51ed\u8bc1\u4e0d\u5b8c\u6574");
                    }
                    // The credentials are also stored on the shared SDK instance for later calls.
                    tencent.setOpenId(openId);
                    tencent.setAccessToken(accessToken, Long.toString(expiresSeconds));
                    data.put("openId", openId);
                    data.put("accessToken", accessToken);
                    // For example, expires_in "3600" gives expiresAt equal to the current time
                    // plus 3,600,000 ms.
                    data.put("expiresAt", System.currentTimeMillis() + expiresSeconds * 1000L);
                }
                finishRequest(0, "", data, null);
            } catch (JSONException | NumberFormatException exception) {
                finishRequest(1006, "QQ \u8fd4\u56de\u4e86\u65e0\u6548\u7ed3\u679c", null, null);
            }
        }

        @Override
        public void onError(UiError error) {
            // The SDK's error code is passed through as sdkCode alongside its message.
            finishRequest(1006, error.errorMessage, null, error.errorCode);
        }

        @Override
        public void onCancel() {
            finishRequest(1005, "\u7528\u6237\u53d6\u6d88\u4e86 QQ \u64cd\u4f5c", null, null);
        }

        @Override
        public void onWarning(int code) {
            // Warnings are only logged and leave the request pending.
            Log.w("QYJQQ", "QQ SDK \u8b66\u544a\u7801\uff1a" + code);
        }

        private void clearCachedImage() {
            // A failed delete is logged, and the field is cleared regardless so the file is never
            // tried twice.
            if (cachedImage != null && cachedImage.exists() && !cachedImage.delete()) {
                Log.w("QYJQQ", "\u65e0\u6cd5\u6e05\u7406 QQ \u56fe\u7247\u5206\u4eab\u5feb\u7167");
            }
            cachedImage = null;
        }

        // Answers the script once and clears the pending request and its image snapshot.
        private void finishRequest(
                int code, String message, JSONObject data, Integer platformCode) {
            // A later onError, onCancel or release after the request has ended returns here
            // without sending a second response.
            if (pendingListener != this) return;
            pendingListener = null;
            clearCachedImage();
            respond(requestId, code, message, data, platformCode);
        }
    }
}
