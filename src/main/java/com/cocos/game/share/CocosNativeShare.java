/*
 * Runs one system share at a time for script requests. Text is shared directly, while image and
 * file shares first copy the source into the cache on a worker thread and share it through a
 * content URI from CocosShareFileProvider. handleBridgeRequest parses the id and moves to the UI
 * thread, beginShare validates the request and claims the single slot, and presentShare opens the
 * chooser. The script gets "accepted", then "opened" or a terminal error from finish. Once the
 * panel has opened, onActivityResult and release clear the shared state without sending another
 * response.
 */
package com.cocos.game.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridgeWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class CocosNativeShare {
    private static final String REQUEST_EVENT = "qyj_share_request";
    private static final String RESPONSE_EVENT = "qyj_share_response";

    /**
     * Codes: 1001 for a bad action, text, path or MIME type; 1002 when another share holds the
     * slot; 1003 when the attachment can't be read, copied or mapped; 1004 when no usable
     * foreground Activity exists or the chooser can't start.
     */
    private static final int ERROR_INVALID_ARGUMENT = 1001;
    private static final int ERROR_BUSY = 1002;
    private static final int ERROR_FILE = 1003;
    private static final int ERROR_PRESENTATION = 1004;

    /**
     * Passed to startActivityForResult and matched in onActivityResult to recognise the chooser
     * returning.
     */
    private static final int SHARE_REQUEST_CODE = 42041;
    /**
     * 86,400,000 ms is 24 hours. Cache directories older than this are pruned on each file share.
     */
    private static final long CACHE_RETENTION_MS = 86_400_000L;
    private static final String TAG = "QYJShare";

    private static WeakReference<Activity> activityReference = new WeakReference<>(null);
    /**
     * Set from acceptance in beginShare until finish, onActivityResult or release clears it. Any
     * other request arriving meanwhile gets ERROR_BUSY.
     */
    private static String activeRequestId;
    /**
     * True only after the chooser has started. This tells onActivityResult and release to clear
     * the request without sending another response.
     */
    private static boolean sharePanelOpened;

    private static final JsbBridgeWrapper.OnScriptEventListener REQUEST_LISTENER =
            CocosNativeShare::handleBridgeRequest;

    private CocosNativeShare() {
    }

    private static void beginShare(
            final Activity activity,
            final String requestId,
            final JSONObject request
    ) {
        // The stored reference is compared because the Activity may have been replaced between
        // handleBridgeRequest and this UI-thread run. hasWindowFocus requires the app to be in
        // front with focus.
        if (activityReference.get() != activity || activity.isFinishing()
                || activity.isDestroyed() || !activity.hasWindowFocus()) {
            respond(requestId, ERROR_PRESENTATION, "请在应用前台打开系统分享", null);
            return;
        }
        if (activeRequestId != null) {
            respond(requestId, ERROR_BUSY, "已有系统分享正在处理", null);
            return;
        }

        final String action = request.optString("action");
        final JSONObject data = request.optJSONObject("data");
        if (data == null
                || (!"shareText".equals(action) && !"shareImage".equals(action)
                && !"shareFile".equals(action))) {
            respond(requestId, ERROR_INVALID_ARGUMENT, "系统分享动作或参数无效", null);
            return;
        }
        final String text = data.optString("text", "");
        final String title = data.optString("title", "");
        final String path = data.optString("path", "");
        final String mimeType = data.optString("mimeType", "");
        final boolean textShare = "shareText".equals(action);
        if ((textShare && text.trim().isEmpty()) ||
                (!textShare && (!(path.startsWith("/") || path.startsWith("file://"))
                || !mimeType.matches("[\\w.+-]+/[\\w.+-]+")
                || ("shareImage".equals(action) && !mimeType.startsWith("image/"))))) {
            respond(requestId, ERROR_INVALID_ARGUMENT, "分享文字、路径或 MIME 类型无效", null);
            return;
        }

        // The slot is claimed before any async work, so a request that arrives while the file is
        // being copied is rejected as busy. "accepted" is a success response with data
        // {"status":"accepted"}.
        activeRequestId = requestId;
        respond(requestId, 0, null, "accepted");
        if (textShare) {
            presentShare(activity, requestId, text, title, "text/plain", null);
            return;
        }

        final Context applicationContext = activity.getApplicationContext();
        new Thread(() -> {
            try {
                final File source;
                if (path.startsWith("file://")) {
                    final Uri fileUri = Uri.parse(path);
                    if (fileUri.getAuthority() != null
                            && !fileUri.getAuthority().isEmpty()
                            && !"localhost".equals(fileUri.getAuthority())
                            || fileUri.getPath() == null) {
                        throw new IOException("只支持本机 file URI");
                    }
                    source = new File(fileUri.getPath());
                } else {
                    source = new File(path);
                }
                final File copy = copyShareFile(applicationContext, source);
                final Uri shareUri = CocosShareFileProvider.createUri(
                        applicationContext,
                        copy,
                        mimeType
                );
                // Back on the main looper the request is checked again, because release,
                // onActivityResult or finish may have cleared it during the copy. The Activity is
                // read again because it may have been replaced.
                new Handler(Looper.getMainLooper()).post(() -> {
                    final Activity currentActivity = activityReference.get();
                    if (requestId.equals(activeRequestId) && currentActivity != null) {
                        presentShare(
                                currentActivity,
                                requestId,
                                text,
                                title,
                                mimeType,
                                shareUri
                        );
                    }
                });
            } catch (final IOException | IllegalArgumentException | SecurityException error) {
                Log.e(TAG, "准备系统分享附件失败", error);
                // The failure goes to finish on the main looper, where the shared state is
                // otherwise changed. finish ignores it if the request is no longer active.
                new Handler(Looper.getMainLooper()).post(() ->
                        finish(requestId, ERROR_FILE, "分享文件不存在、不可读或复制失败", null));
            }
        }, "qyj-share-file").start();
    }

    private static File copyShareFile(
            final Context context,
            final File source
    ) throws IOException {
        // Throws for directories and for missing or unreadable files, and the worker turns this
        // into ERROR_FILE.
        if (!source.isFile() || !source.canRead()) {
            throw new IOException("分享源文件不存在或不可读");
        }
        final File shareRoot = CocosShareFileProvider.getShareDirectory(context);
        // Pruning deletes the files directly inside each stale directory, then the directory
        // itself. A directory that still holds anything, such as a subdirectory, fails to delete,
        // and that failure is only logged.
        final File[] stale = shareRoot.listFiles();
        if (stale != null) {
            final long cutoff = System.currentTimeMillis() - CACHE_RETENTION_MS;
            for (final File directory : stale) {
                if (directory.isDirectory() && directory.lastModified() < cutoff) {
                    final File[] children = directory.listFiles();
                    if (children != null) {
                        for (final File child : children) {
                            if (child.isFile() && !child.delete()) {
                                Log.w(TAG, "无法删除过期分享附件: " + child.getName());
                            }
                        }
                    }
                    if (!directory.delete()) {
                        Log.w(TAG, "无法删除过期分享目录: " + directory.getName());
                    }
                }
            }
        }
        // A fresh random directory lets the copy keep the source's name without colliding, and
        // gives the content URI its two segments: directory and name.
        final File directory = new File(shareRoot, UUID.randomUUID().toString());
        if (!directory.mkdirs()) {
            throw new IOException("无法创建系统分享缓存目录");
        }
        final File target = new File(directory, source.getName());
        // try-with-resources closes both streams even when a read or write throws; the IOException
        // then reaches the worker's catch.
        try (
                FileInputStream input = new FileInputStream(source);
                FileOutputStream output = new FileOutputStream(target)
        ) {
            final byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
        return target;
    }

    /** 释放当前请求并发送终态响应。 */
    private static void finish(
            final String requestId,
            final int errorCode,
            final String errorStr,
            final String status
    ) {
        // Ids other than the active request are ignored, so a late finish for a cancelled or
        // replaced request sends nothing.
        if (!requestId.equals(activeRequestId)) {
            return;
        }
        activeRequestId = null;
        sharePanelOpened = false;
        respond(requestId, errorCode, errorStr, status);
    }

    private static void handleBridgeRequest(final String requestJson) {
        final JSONObject request;
        final String requestId;
        try {
            request = new JSONObject(requestJson);
            // getString throws when "id" is missing, so such requests are only logged and get no
            // response.
            requestId = request.getString("id");
        } catch (final JSONException error) {
            Log.e(TAG, "系统分享请求缺少合法 JSON 或请求 ID", error);
            return;
        }
        final Activity activity = activityReference.get();
        if (activity == null) {
            respond(requestId, ERROR_PRESENTATION, "应用窗口当前不可用", null);
            return;
        }
        activity.runOnUiThread(() -> beginShare(activity, requestId, request));
    }

    /** 安装系统分享原生桥接。 */
    public static void initialize(final Activity activity) {
        activityReference = new WeakReference<>(activity);
        final JsbBridgeWrapper bridge = JsbBridgeWrapper.getInstance();
        bridge.removeScriptEventListener(REQUEST_EVENT, REQUEST_LISTENER);
        bridge.addScriptEventListener(REQUEST_EVENT, REQUEST_LISTENER);
    }

    /** 系统分享面板返回后清除当前请求状态。 */
    public static void onActivityResult(final int requestCode) {
        // Clears the slot without a response, because "opened" was the last response for this
        // request. Other request codes, or results that arrive before the panel opened, are
        // ignored.
        if (requestCode == SHARE_REQUEST_CODE && sharePanelOpened) {
            activeRequestId = null;
            sharePanelOpened = false;
        }
    }

    /** 在应用仍处于前台时打开系统分享。 */
    private static void presentShare(
            final Activity activity,
            final String requestId,
            final String text,
            final String title,
            final String mimeType,
            final Uri stream
    ) {
        if (!requestId.equals(activeRequestId)) {
            return;
        }
        // Checked again because a file share reaches here after an async copy, and by then the app
        // may have left the foreground.
        if (activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus()) {
            finish(requestId, ERROR_PRESENTATION, "请在应用前台打开系统分享", null);
            return;
        }
        final Intent send = new Intent(Intent.ACTION_SEND).setType(mimeType);
        if (!text.isEmpty()) {
            send.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (stream != null) {
            send.putExtra(Intent.EXTRA_STREAM, stream);
            // The content URI goes in EXTRA_STREAM and in ClipData with a read grant, so the
            // receiving app can open it through the provider.
            send.setClipData(new ClipData(title, new String[]{mimeType}, new ClipData.Item(stream)));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // An empty title gives the chooser no title. The clip data and the grant are copied onto
        // the chooser because it is the intent actually started.
        final Intent chooser = Intent.createChooser(send, title.isEmpty() ? null : title);
        if (stream != null) {
            chooser.setClipData(send.getClipData());
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            activity.startActivityForResult(chooser, SHARE_REQUEST_CODE);
            // The request stays active after "opened"; only onActivityResult or release frees it.
            sharePanelOpened = true;
            respond(requestId, 0, null, "opened");
        } catch (final ActivityNotFoundException | SecurityException error) {
            Log.e(TAG, "打开系统分享面板失败", error);
            finish(requestId, ERROR_PRESENTATION, "当前设备无法打开系统分享", null);
        }
    }

    /** 清理系统分享桥接并自动取消当前请求。 */
    public static void release(final Activity activity) {
        if (activityReference.get() != activity) {
            return;
        }
        // An opened panel is cleared silently. A request still being prepared, for example during
        // a copy, gets a terminal ERROR_PRESENTATION, so a later worker post finds no active
        // request.
        if (sharePanelOpened) {
            activeRequestId = null;
            sharePanelOpened = false;
        } else if (activeRequestId != null) {
            finish(
                    activeRequestId,
                    ERROR_PRESENTATION,
                    "分享期间应用窗口已关闭",
                    null
            );
        }
        activityReference.clear();
        JsbBridgeWrapper.getInstance().removeScriptEventListener(REQUEST_EVENT, REQUEST_LISTENER);
    }

    /** 发送系统分享标准响应。 */
    private static void respond(
            final String requestId,
            final int errorCode,
            final String errorStr,
            final String status
    ) {
        try {
            final JSONObject data = new JSONObject();
            if (status != null) {
                data.put("status", status);
            }
            final JSONObject response = new JSONObject();
            response.put("id", requestId);
            // success is derived from errorCode. For example, respond("9", 0, null, "opened")
            // sends
            // {"id":"9","success":true,"errorCode":0,"errorStr":null,"data":{"status":"opened"}},
            // and a null status leaves data as {}.
            response.put("success", errorCode == 0);
            response.put("errorCode", errorCode);
            response.put("errorStr", errorStr == null ? JSONObject.NULL : errorStr);
            response.put("data", data);
            final String responseJson = response.toString();
            CocosHelper.runOnGameThread(() -> JsbBridgeWrapper.getInstance()
                    .dispatchEventToScript(RESPONSE_EVENT, responseJson));
        } catch (final JSONException error) {
            Log.e(TAG, "系统分享响应序列化失败", error);
        }
    }
}
