/*
 * Runs an in-app APK update flow that the script side drives through JsbBridgeWrapper. JSON
 * requests arrive on REQUEST_EVENT, and a "show" request is validated into the single
 * activeRequest. A full-screen dialog then moves through prompt, download, install-permission,
 * install-waiting and error screens by clearing and rebuilding one card layout. The download runs
 * on a single background thread that streams to a partial file, checks the byte count and SHA-256,
 * renames the file and posts back to the main thread to launch the system installer. All state is
 * static: callbacks compare their request with activeRequest by identity to drop stale work,
 * initialize must run before requests are served, and replies go out as JSON on RESPONSE_EVENT on
 * the game thread.
 */
package com.cocos.game.appupdate;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridgeWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基于 JsbBridgeWrapper 脚本事件实现的 Android App 原生更新流程。
 */
public final class CocosNativeAppUpdate {

    private static final String TAG = "QyjNativeAppUpdate";
    /**
     * Event name the script side dispatches requests on; the listener is registered for it in
     * initialize and removed in release.
     */
    private static final String REQUEST_EVENT = "qyj_app_update_request";
    /**
     * Event name every reply is sent back on, whether success or failure, carrying the request id
     * so the script can match it.
     */
    private static final String RESPONSE_EVENT = "qyj_app_update_response";
    private static final String ACTION_SHOW = "show";
    private static final String ACTION_CHECK_INSTALL_PERMISSION = "check_install_permission";
    private static final String ACTION_REQUEST_INSTALL_PERMISSION = "request_install_permission";
    /**
     * Each read moves at most 64 KiB, and each chunk is written, hashed and checked against the
     * size limit before the next read.
     */
    private static final int DOWNLOAD_BUFFER_BYTES = 64 * 1024;
    /**
     * The original request plus up to five followed redirects are allowed; a sixth redirect
     * response fails the download.
     */
    private static final int MAX_DOWNLOAD_REDIRECTS = 5;
    /**
     * Progress posts are throttled to at most one per 100 ms, plus one final post after a
     * successful download.
     */
    private static final long PROGRESS_INTERVAL_MS = 100L;
    /**
     * Sent when the action is unknown, "show" has no data object, or parseUpdateRequest rejects a
     * field.
     */
    private static final int ERROR_INVALID_ARGUMENT = 2001;
    /**
     * Sent when a "show" request arrives while activeRequest is still set, so only one update
     * dialog can exist.
     */
    private static final int ERROR_BUSY = 2002;
    /**
     * Sent when the bound Activity is gone or the settings page cannot be opened.
     */
    private static final int ERROR_NATIVE_FAILURE = 2003;

    /**
     * With a single worker thread, download tasks run one at a time in submission order and never
     * overlap.
     */
    private static final ExecutorService DOWNLOAD_EXECUTOR =
            Executors.newSingleThreadExecutor();
    /**
     * Every UI change is posted here, because download progress and results are produced on the
     * executor thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Holds one validated "show" request: final fields come from the script's data, and the
     * volatile flags are shared between the main thread and the download thread.
     */
    private static final class UpdateRequest {
        private final String requestId;
        private final String targetVersion;
        private final String nativeBuild;
        private final String updateId;
        private final String downloadUrl;
        private final long packageSize;
        private final String sha256;
        private final String releaseNotes;
        private final boolean forceUpdate;
        /**
         * Set by release and skipUpdate; the download loop checks it after every read, and UI
         * callbacks refuse to act once it is true.
         */
        private volatile boolean cancelled;
        /**
         * Set on the main thread in startDownload and cleared by the download thread on both
         * success and failure; while true it blocks a second start, skipping and the back key.
         */
        private volatile boolean downloading;
        /**
         * Set only when the settings page is opened from the permission screen, and consumed once
         * by onActivityResume to resume installing.
         */
        private volatile boolean awaitingInstallPermission;
        /**
         * Stays null until the file has passed the size and hash checks and been renamed, so null
         * tells the error screen to download again rather than reinstall.
         */
        private volatile File downloadedFile;

        private UpdateRequest(
                final String requestId,
                final String targetVersion,
                final String nativeBuild,
                final String updateId,
                final String downloadUrl,
                final long packageSize,
                final String sha256,
                final String releaseNotes,
                final boolean forceUpdate) {
            this.requestId = requestId;
            this.targetVersion = targetVersion;
            this.nativeBuild = nativeBuild;
            this.updateId = updateId;
            this.downloadUrl = downloadUrl;
            this.packageSize = packageSize;
            this.sha256 = sha256;
            this.releaseNotes = releaseNotes;
            this.forceUpdate = forceUpdate;
        }
    }

    /**
     * Keeps the open dialog and its card, the one container every render method clears and
     * refills; the three progress views are filled only by renderDownloading.
     */
    private static final class DialogViews {
        private final Dialog dialog;
        private final LinearLayout cardLayout;
        private ProgressBar progressBar;
        private TextView percentText;
        private TextView sizeText;

        private DialogViews(final Dialog dialog, final LinearLayout cardLayout) {
            this.dialog = dialog;
            this.cardLayout = cardLayout;
        }
    }

    /**
     * At most one request is active; every callback holds its own request and compares it by
     * identity with this field, so work from a skipped or released request is ignored.
     */
    private static volatile UpdateRequest activeRequest;
    /**
     * Set in showUpdateDialog and cleared by dismissDialog; requireActiveCard treats null as "no
     * dialog", so renders after dismissal do nothing.
     */
    private static DialogViews dialogViews;
    /**
     * Starts empty, so get() returns null until initialize runs; being weak, it does not keep a
     * destroyed Activity alive.
     */
    private static WeakReference<Activity> activityReference = new WeakReference<>(null);

    /**
     * A single listener instance, so the remove in initialize and release can match the exact
     * object that was added earlier.
     */
    private static final JsbBridgeWrapper.OnScriptEventListener REQUEST_LISTENER =
            value -> handleBridgeRequest(value);

    private CocosNativeAppUpdate() {
    }

    /**
     * 绑定 JS 请求回调，先移除再注册以避免重复注册。
     */
    public static void initialize(final Activity activity) {
        // Rebinding replaces any earlier Activity, and later screens and permission checks use the
        // newly bound one.
        activityReference = new WeakReference<>(activity);
        final JsbBridgeWrapper bridge = JsbBridgeWrapper.getInstance();
        bridge.removeScriptEventListener(REQUEST_EVENT, REQUEST_LISTENER);
        bridge.addScriptEventListener(REQUEST_EVENT, REQUEST_LISTENER);
    }

    /**
     * Activity 释放时移除请求监听、取消当前请求并关闭弹窗。
     */
    public static void release(final Activity activity) {
        // A release from an Activity that is no longer bound, for example after a newer
        // initialize, leaves all state untouched.
        if (activityReference.get() != activity) {
            return;
        }
        activityReference.clear();
        JsbBridgeWrapper.getInstance().removeScriptEventListener(
                REQUEST_EVENT,
                REQUEST_LISTENER
        );
        final UpdateRequest request = activeRequest;
        if (request != null) {
            // Marking the request cancelled makes the download loop throw at its next chunk, and
            // the later error post is then dropped by requireActiveCard.
            request.cancelled = true;
        }
        activeRequest = null;
        // The dialog is dismissed through the main handler, because release may be called from a
        // thread other than the UI thread that owns the dialog.
        MAIN_HANDLER.post(CocosNativeAppUpdate::dismissDialog);
    }

    /**
     * 用户从系统安装权限页返回后继续原始安装意图。
     */
    public static void onActivityResume(final Activity activity) {
        final UpdateRequest request = activeRequest;
        // Acts only on the first resume after the settings page was opened from the permission
        // screen; other resumes return at once.
        if (request == null || request.cancelled || !request.awaitingInstallPermission) {
            return;
        }
        // The flag is cleared before checking, so a denied permission leads to the permission
        // screen again instead of retrying on every resume.
        request.awaitingInstallPermission = false;
        if (canRequestPackageInstalls(activity)) {
            installDownloadedApk(activity, request);
            return;
        }
        MAIN_HANDLER.post(() -> showInstallPermission(request));
    }

    /**
     * Expects JSON of the form {"id":..., "action":..., "data":{...}}; the two permission actions
     * ignore data and never touch activeRequest.
     */
    private static void handleBridgeRequest(final String rawValue) {
        final JSONObject request;
        try {
            request = new JSONObject(rawValue);
        } catch (final JSONException error) {
            // Malformed JSON is only logged, because without a parsed id there is no reply the
            // script could match.
            Log.e(TAG, "App 更新请求不是合法 JSON", error);
            return;
        }
        final String requestId = request.optString("id", "");
        final String action = request.optString("action", "");
        final JSONObject data = request.optJSONObject("data");
        if (requestId.isEmpty()) {
            Log.e(TAG, "App 更新请求缺少 id");
            return;
        }
        if (ACTION_CHECK_INSTALL_PERMISSION.equals(action)) {
            checkInstallPermission(requestId);
            return;
        }
        if (ACTION_REQUEST_INSTALL_PERMISSION.equals(action)) {
            requestInstallPermission(requestId);
            return;
        }
        // Anything other than the permission actions must be "show" with a data object, otherwise
        // an invalid-argument reply is sent.
        if (!ACTION_SHOW.equals(action) || data == null) {
            dispatchError(requestId, ERROR_INVALID_ARGUMENT, "App 更新请求动作或 data 不合法");
            return;
        }
        if (activeRequest != null) {
            dispatchError(requestId, ERROR_BUSY, "已有 App 更新界面正在展示");
            return;
        }

        final UpdateRequest parsedRequest;
        try {
            // Every validation failure is thrown as IllegalArgumentException, and its message
            // becomes the errorStr of the reply.
            parsedRequest = parseUpdateRequest(requestId, data);
        } catch (final IllegalArgumentException error) {
            dispatchError(requestId, ERROR_INVALID_ARGUMENT, error.getMessage());
            return;
        }
        // activeRequest is set before the dialog is posted, so a second "show" that arrives before
        // the dialog appears is already rejected as busy.
        activeRequest = parsedRequest;
        MAIN_HANDLER.post(() -> showUpdateDialog(parsedRequest));
    }

    private static void checkInstallPermission(final String requestId) {
        // Runs on the main thread and replies with event "checked" and whether installs from this
        // app are currently allowed.
        MAIN_HANDLER.post(() -> {
            final Activity activity = activityReference.get();
            if (activity == null) {
                dispatchError(requestId, ERROR_NATIVE_FAILURE, "Cocos 主 Activity 已销毁");
                return;
            }
            dispatchInstallPermissionResult(
                    requestId,
                    "checked",
                    canRequestPackageInstalls(activity)
            );
        });
    }

    private static void requestInstallPermission(final String requestId) {
        MAIN_HANDLER.post(() -> {
            final Activity activity = activityReference.get();
            if (activity == null) {
                dispatchError(requestId, ERROR_NATIVE_FAILURE, "Cocos 主 Activity 已销毁");
                return;
            }
            // The permission state is read before the settings page opens, because the user's
            // choice there is only known after returning.
            final boolean grantedBeforeOpening = canRequestPackageInstalls(activity);
            // Below Android O no per-app install permission exists, so the reply reports
            // "permission_not_required" with granted true and opens nothing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                dispatchInstallPermissionResult(
                        requestId,
                        "permission_not_required",
                        true
                );
                return;
            }
            try {
                // This Activity overload does not set awaitingInstallPermission, so returning from
                // settings here does not start an install by itself.
                openInstallPermissionSettings(activity);
                dispatchInstallPermissionResult(
                        requestId,
                        "settings_opened",
                        grantedBeforeOpening
                );
            } catch (final RuntimeException error) {
                Log.e(TAG, "打开 APK 安装权限设置失败", error);
                dispatchError(requestId, ERROR_NATIVE_FAILURE, "无法打开 APK 安装权限设置");
            }
        });
    }

    private static UpdateRequest parseUpdateRequest(
            final String requestId,
            final JSONObject data) {
        // Requests for any platform value other than exactly "android" are rejected before any
        // other field is read.
        final String platform = data.optString("platform", "");
        if (!"android".equals(platform)) {
            throw new IllegalArgumentException("原生更新平台必须是 Android");
        }
        final String targetVersion = requireJsonString(data, "targetAppVersion");
        final String nativeBuild = requireJsonString(data, "targetNativeBuild");
        final String updateId = requireJsonString(data, "targetUpdateId");
        final String downloadUrl = requireJsonString(data, "downloadUrl");
        // The hash is lowercased so uppercase hex is also accepted and can be compared directly
        // with the lowercase output of toHex.
        final String sha256 = requireJsonString(data, "sha256")
                .toLowerCase(Locale.ROOT);
        // Read through optString, so a JSON number such as 1048576 arrives as the text "1048576",
        // while a value like 1.5 later fails parseLong.
        final String packageSizeText = requireJsonString(data, "packageSize");
        final String releaseNotes = data.optString("releaseNotes", "");
        // The pattern accepts digits only, so a build such as "120" passes and "1.2" or "-1" is
        // rejected.
        if (!nativeBuild.matches("[0-9]+")) {
            throw new IllegalArgumentException("目标 nativeBuild 不是数字");
        }
        // The ID must be exactly 36 characters of lowercase hex digits and hyphens; it later names
        // the cached APK files.
        if (!updateId.matches("[0-9a-f-]{36}")) {
            throw new IllegalArgumentException("目标 Update ID 不合法");
        }
        if (!sha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("APK SHA-256 不合法");
        }
        final long packageSize;
        try {
            packageSize = Long.parseLong(packageSizeText);
        } catch (final NumberFormatException error) {
            throw new IllegalArgumentException("APK 文件大小不合法", error);
        }
        // Zero or negative sizes are rejected, so later divisions by packageSize and the
        // exact-length checks always have a positive bound.
        if (packageSize <= 0L) {
            throw new IllegalArgumentException("APK 文件不能为空");
        }
        final Uri uri = Uri.parse(downloadUrl);
        // The first URL may be http or https and must have a host; redirects are held to a
        // stricter rule in openDownloadConnection.
        if (((!"https".equalsIgnoreCase(uri.getScheme()))
                && (!"http".equalsIgnoreCase(uri.getScheme())))
                || uri.getHost() == null) {
            throw new IllegalArgumentException("APK 下载地址不合法");
        }
        return new UpdateRequest(
                requestId,
                targetVersion,
                nativeBuild,
                updateId,
                downloadUrl,
                packageSize,
                sha256,
                releaseNotes,
                data.optBoolean("forceUpdate", false)
        );
    }

    private static String requireJsonString(
            final JSONObject data,
            final String key) {
        // Missing keys, empty strings and whitespace-only values all count as absent, and the
        // value is returned trimmed.
        final String value = data.optString(key, "").trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("App 更新参数缺少 " + key);
        }
        return value;
    }

    private static void showUpdateDialog(final UpdateRequest request) {
        final Activity activity = activityReference.get();
        // Runs on the main thread; if the Activity is gone or the request was replaced or
        // cancelled while the post was queued, activeRequest is cleared and a native-failure reply
        // is sent.
        if (activity == null || request != activeRequest || request.cancelled) {
            activeRequest = null;
            dispatchError(
                    request.requestId,
                    ERROR_NATIVE_FAILURE,
                    "Cocos 主 Activity 已销毁"
            );
            return;
        }
        // Any dialog still held in dialogViews is closed first, so only one update dialog is on
        // screen.
        dismissDialog();
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be cancelled by touch or by the default back handling; it closes only
        // through skipUpdate, release or a later dismissDialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        final FrameLayout root = new FrameLayout(activity);
        // The root fills the window and draws its own translucent backdrop, which is why the
        // window dim is turned off after show.
        root.setBackgroundColor(Color.argb(222, 13, 29, 45));
        final LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(activity, 24), dp(activity, 20),
                dp(activity, 24), dp(activity, 18));
        card.setBackground(createRoundedBackground(Color.rgb(255, 252, 245), dp(activity, 24)));
        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        final int horizontalMargin = dp(activity, 24);
        final int verticalMargin = dp(activity, 14);
        // Example at density 2.75 on a 1080×2400 screen: 760 dp is 2090 px, and 1080 minus two 66
        // px margins is 948, so the card is 948 px wide; 450 dp gives a height of 1238 px.
        // Math.max keeps both sizes at least 1 px on tiny screens.
        final int cardWidth = Math.min(
                dp(activity, 760),
                Math.max(1, metrics.widthPixels - horizontalMargin * 2)
        );
        final int cardHeight = Math.min(
                dp(activity, 450),
                Math.max(1, metrics.heightPixels - verticalMargin * 2)
        );
        root.addView(
                card,
                new FrameLayout.LayoutParams(
                        cardWidth,
                        cardHeight,
                        Gravity.CENTER
                )
        );

        dialog.setContentView(root);
        dialog.setOnKeyListener((dialogInstance, keyCode, event) -> {
            // Only the release of the back key is handled; it always consumes the event, and it
            // skips only when the update is optional and no download is running.
            if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
                return false;
            }
            if (!request.forceUpdate && !request.downloading) {
                skipUpdate(request);
            }
            return true;
        });

        // dialogViews must be assigned before renderUpdatePrompt, because requireActiveCard reads
        // the card from it.
        dialogViews = new DialogViews(dialog, card);
        renderUpdatePrompt(activity, request);
        dialog.show();

        // Window settings are applied after show so they take effect on the created window: it
        // becomes transparent and full-screen, letting the root layout cover the whole display.
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
            );
            window.setDimAmount(0.0f);
            // 复用主 Activity 的系统 UI 可见性设置。
            window.getDecorView().setSystemUiVisibility(
                    activity.getWindow().getDecorView().getSystemUiVisibility()
            );
        }
        // The "presented" lifecycle reply is sent only after the dialog is shown and styled.
        dispatchLifecycle(request.requestId, "presented");
    }

    private static void renderUpdatePrompt(
            final Activity activity,
            final UpdateRequest request) {
        // Like every screen method, it rebuilds the shared card and does nothing when the request
        // is no longer active or the dialog is gone.
        final LinearLayout card = requireActiveCard(request);
        if (card == null) {
            return;
        }
        card.removeAllViews();
        addHeader(activity, card, "发现新版本",
                request.forceUpdate ? "当前版本已停止使用，请更新后继续" : "更新后可获得更好的使用体验",
                "↑");

        final LinearLayout versionRow = new LinearLayout(activity);
        versionRow.setOrientation(LinearLayout.HORIZONTAL);
        versionRow.setGravity(Gravity.CENTER_VERTICAL);
        final LinearLayout.LayoutParams versionParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        versionParams.topMargin = dp(activity, 14);
        card.addView(versionRow, versionParams);
        // The current version comes from the installed package as "name (code)", next to the
        // target "version (nativeBuild)" from the request.
        addVersionBlock(activity, versionRow, "当前版本", getCurrentVersionLabel(activity), false);
        final TextView arrow = createText(activity, "→", 20, Color.rgb(142, 151, 162));
        arrow.setGravity(Gravity.CENTER);
        versionRow.addView(
                arrow,
                new LinearLayout.LayoutParams(dp(activity, 50), dp(activity, 56))
        );
        addVersionBlock(
                activity,
                versionRow,
                "新版本",
                request.targetVersion + " (" + request.nativeBuild + ")",
                true
        );

        final TextView packageSize = createText(
                activity,
                "安装包大小  " + formatFileSize(request.packageSize),
                13,
                Color.rgb(99, 108, 119)
        );
        final LinearLayout.LayoutParams sizeParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        sizeParams.topMargin = dp(activity, 10);
        card.addView(packageSize, sizeParams);

        final TextView notesTitle = createText(activity, "更新内容", 14, Color.rgb(44, 54, 67));
        notesTitle.setTypeface(Typeface.DEFAULT_BOLD);
        final LinearLayout.LayoutParams notesTitleParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        notesTitleParams.topMargin = dp(activity, 10);
        card.addView(notesTitle, notesTitleParams);
        final ScrollView notesScrollView = new ScrollView(activity);
        notesScrollView.setFillViewport(true);
        notesScrollView.setVerticalScrollBarEnabled(true);
        final TextView notes = createText(
                activity,
                request.releaseNotes.isEmpty() ? "本次为稳定性更新。" : request.releaseNotes,
                14,
                Color.rgb(72, 82, 94)
        );
        notes.setLineSpacing(0.0f, 1.2f);
        notes.setPadding(dp(activity, 14), dp(activity, 10),
                dp(activity, 14), dp(activity, 10));
        notes.setBackground(createRoundedBackground(Color.rgb(248, 244, 235), dp(activity, 12)));
        notesScrollView.addView(
                notes,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                )
        );
        // A height of 0 with weight 1 makes the notes area take all leftover card height, and long
        // notes scroll inside it.
        final LinearLayout.LayoutParams notesParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        notesParams.topMargin = dp(activity, 7);
        notesParams.bottomMargin = dp(activity, 12);
        card.addView(notesScrollView, notesParams);

        final LinearLayout actions = createActionsRow(activity);
        final Button download = createButton(activity, "下载并更新",
                Color.WHITE, Color.rgb(230, 139, 45));
        download.setOnClickListener(view -> startDownload(request));
        actions.addView(download, weightedButtonParams(activity, false));
        // A forced update shows only the download button, so the user has no way to dismiss the
        // prompt.
        if (!request.forceUpdate) {
            final Button skip = createButton(activity, "跳过",
                    Color.rgb(84, 94, 106), Color.rgb(235, 237, 240));
            skip.setOnClickListener(view -> skipUpdate(request));
            actions.addView(skip, weightedButtonParams(activity, true));
        }
        card.addView(actions);
    }

    private static void startDownload(final UpdateRequest request) {
        final Activity activity = activityReference.get();
        // The guard ignores repeated taps: once downloading is true, or the request is stale or
        // cancelled, no second task is queued.
        if (activity == null || request != activeRequest || request.cancelled || request.downloading) {
            return;
        }
        request.downloading = true;
        // The progress screen is built before the task is queued, so its views exist by the time
        // progress posts reach the main thread.
        renderDownloading(activity, request);
        // The task keeps a strong reference to this Activity until the download finishes or fails.
        DOWNLOAD_EXECUTOR.execute(() -> downloadApk(activity, request));
    }

    private static void renderDownloading(
            final Activity activity,
            final UpdateRequest request) {
        // Stores the new progress views in dialogViews at the end; until then postDownloadProgress
        // finds progressBar null and drops its updates.
        final LinearLayout card = requireActiveCard(request);
        if (card == null) {
            return;
        }
        card.removeAllViews();
        addHeader(activity, card, "正在下载新版本", "下载完成后将自动打开系统安装界面", "↓");

        final LinearLayout progress = new LinearLayout(activity);
        progress.setOrientation(LinearLayout.VERTICAL);
        progress.setGravity(Gravity.CENTER);
        card.addView(progress, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        final TextView percent = createText(activity, "0%", 34, Color.rgb(225, 132, 40));
        percent.setTypeface(Typeface.DEFAULT_BOLD);
        percent.setGravity(Gravity.CENTER);
        progress.addView(percent);
        final ProgressBar progressBar =
                new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 lets the bar move in tenths of a percent, while the text shows whole
        // percent.
        progressBar.setMax(1000);
        progressBar.setProgress(0);
        progressBar.setProgressTintList(
                ColorStateList.valueOf(Color.rgb(230, 139, 45))
        );
        progressBar.setProgressBackgroundTintList(
                ColorStateList.valueOf(Color.rgb(226, 229, 233))
        );
        final LinearLayout.LayoutParams progressParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 18));
        progressParams.topMargin = dp(activity, 18);
        progressParams.leftMargin = dp(activity, 30);
        progressParams.rightMargin = dp(activity, 30);
        progress.addView(progressBar, progressParams);
        final TextView size = createText(
                activity,
                "0 B / " + formatFileSize(request.packageSize),
                13,
                Color.rgb(99, 108, 119)
        );
        size.setGravity(Gravity.CENTER);
        final LinearLayout.LayoutParams sizeParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        sizeParams.topMargin = dp(activity, 10);
        progress.addView(size, sizeParams);
        final TextView hint = createText(
                activity,
                "请保持网络连接，下载期间无需进行其他操作",
                13,
                Color.rgb(116, 124, 133)
        );
        hint.setGravity(Gravity.CENTER);
        card.addView(hint);
        dialogViews.progressBar = progressBar;
        dialogViews.percentText = percent;
        dialogViews.sizeText = size;
    }

    private static void downloadApk(
            final Activity activity,
            final UpdateRequest request) {
        // Runs on DOWNLOAD_EXECUTOR. Both files are named after updateId, for example "<id>.apk"
        // and "<id>.apk.downloading", so a new update never reuses another update's files.
        final File updateDirectory = CocosAppUpdateFileProvider.getUpdateDirectory(activity);
        final File destination = new File(updateDirectory, request.updateId + ".apk");
        final File partial = new File(updateDirectory, request.updateId + ".apk.downloading");
        HttpURLConnection connection = null;
        try {
            if (!updateDirectory.exists() && !updateDirectory.mkdirs()) {
                throw new IOException("无法创建 APK 缓存目录");
            }
            // Every other file in the cache directory is deleted first, which leaves only this
            // update's verified APK and partial file.
            cleanupOldPackages(updateDirectory, destination, partial);
            connection = openDownloadConnection(request.downloadUrl);
            final long contentLength = connection.getContentLengthLong();
            // A server length of -1 (unknown) skips this check; any known length must equal the
            // size promised in the metadata.
            if (contentLength > 0L && contentLength != request.packageSize) {
                throw new IOException("APK 响应大小与服务端元数据不一致");
            }
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] buffer = new byte[DOWNLOAD_BUFFER_BYTES];
            long downloadedBytes = 0L;
            long lastProgressAt = 0L;
            try (final BufferedInputStream input =
                            new BufferedInputStream(connection.getInputStream());
                    final BufferedOutputStream output =
                            new BufferedOutputStream(new FileOutputStream(partial, false))) {
                while (true) {
                    final int bytesRead = input.read(buffer);
                    if (bytesRead == -1) {
                        break;
                    }
                    // Cancellation is checked after each read and before anything is written, so a
                    // skip or release stops the download within one chunk.
                    if (request.cancelled || request != activeRequest) {
                        throw new IOException("APK 下载已取消");
                    }
                    downloadedBytes += bytesRead;
                    // The running total may never exceed packageSize, so an oversized response
                    // fails without writing past the expected length.
                    if (downloadedBytes > request.packageSize) {
                        throw new IOException("APK 下载字节数超过服务端元数据");
                    }
                    output.write(buffer, 0, bytesRead);
                    digest.update(buffer, 0, bytesRead);
                    final long now = System.currentTimeMillis();
                    // Because lastProgressAt starts at 0, the first chunk always posts progress;
                    // after that, posts are at least 100 ms apart.
                    if (now - lastProgressAt >= PROGRESS_INTERVAL_MS) {
                        lastProgressAt = now;
                        postDownloadProgress(request, downloadedBytes);
                    }
                }
            }
            // The count must match exactly; for example, a stream that ends at 999,000 of
            // 1,000,000 bytes fails here even though the hash was never wrong.
            if (downloadedBytes != request.packageSize) {
                throw new IOException("APK 下载字节数不完整");
            }
            final String sha256 = toHex(digest.digest());
            if (!request.sha256.equals(sha256)) {
                throw new IOException("APK SHA-256 校验失败");
            }
            // The .apk name is written only by this rename after both checks pass; a leftover file
            // with that name, kept by cleanup, is deleted first.
            if (destination.exists() && !destination.delete()) {
                throw new IOException("无法替换旧 APK 缓存");
            }
            if (!partial.renameTo(destination)) {
                throw new IOException("无法提交已校验 APK 缓存");
            }
            // downloadedFile is set before downloading is cleared, so a retry that sees the
            // request idle also sees the verified file.
            request.downloadedFile = destination;
            request.downloading = false;
            // This final unthrottled post makes the bar reach 100% even if the last chunk fell
            // inside the 100 ms window.
            postDownloadProgress(request, downloadedBytes);
            MAIN_HANDLER.post(() -> continueInstall(activity, request));
        } catch (final IOException | NoSuchAlgorithmException error) {
            Log.e(TAG, "Android APK 下载失败", error);
            request.downloading = false;
            if (partial.exists() && !partial.delete()) {
                Log.w(TAG, "无法清理失败的 APK 临时文件");
            }
            MAIN_HANDLER.post(() -> showDownloadError(request, error.getMessage()));
        } finally {
            // The connection is closed on every path, including after a successful read and when
            // openDownloadConnection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection openDownloadConnection(final String downloadUrl)
            throws IOException {
        URL currentUrl = new URL(downloadUrl);
        // Redirects are followed by hand: count 0 is the original URL, and a redirect answer seen
        // at count 5 fails, so at most five are followed.
        for (int redirectCount = 0; redirectCount <= MAX_DOWNLOAD_REDIRECTS; redirectCount += 1) {
            final HttpURLConnection connection =
                    (HttpURLConnection) currentUrl.openConnection();
            // The connection must be made within 15 s, and each read must receive data within 30
            // s, or an IOException ends the download.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty(
                    "Accept", "application/vnd.android.package-archive"
            );
            connection.setInstanceFollowRedirects(false);
            final int responseCode;
            try {
                connection.connect();
                responseCode = connection.getResponseCode();
            } catch (final IOException error) {
                connection.disconnect();
                // The connection is closed before rethrowing, because the caller never receives it
                // and so cannot close it.
                throw error;
            }
            if (!isRedirectResponse(responseCode)) {
                // Any non-redirect status outside 200–299 fails with the HTTP code in the message,
                // which is shown on the error screen.
                if (responseCode < 200 || responseCode >= 300) {
                    connection.disconnect();
                    throw new IOException("APK 下载失败，HTTP " + responseCode);
                }
                return connection;
            }
            final String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (location == null || location.trim().isEmpty()) {
                throw new IOException("APK 下载重定向缺少 Location");
            }
            if (redirectCount >= MAX_DOWNLOAD_REDIRECTS) {
                throw new IOException("APK 下载重定向次数过多");
            }
            // Location is resolved against the current URL, so a relative value such as
            // "/files/app.apk" keeps the previous host.
            currentUrl = new URL(currentUrl, location.trim());
            // Every redirect target must be HTTPS with a host and no user info, even when the
            // first URL used plain http.
            if (!"https".equalsIgnoreCase(currentUrl.getProtocol())
                    || currentUrl.getHost().isEmpty()
                    || currentUrl.getUserInfo() != null) {
                throw new IOException("APK 下载重定向目标必须是无凭据 HTTPS 地址");
            }
        }
        throw new IOException("APK 下载重定向次数过多");
    }

    private static void postDownloadProgress(
            final UpdateRequest request,
            final long downloadedBytes) {
        // Runs on the main thread; an update is dropped when the request is stale or cancelled or
        // the progress views do not exist yet.
        MAIN_HANDLER.post(() -> {
            if (request != activeRequest || request.cancelled
                    || dialogViews == null || dialogViews.progressBar == null) {
                return;
            }
            // Example: 5,242,880 of 10,485,760 bytes gives ratio 0.5, so the bar is set to 500,
            // the text to "50%", and the size to "5.0 MB / 10.0 MB"; the min keeps the ratio at
            // 1.0 or below.
            final double ratio = Math.min(1.0d,
                    downloadedBytes / (double) request.packageSize);
            final int percent = (int) Math.floor(ratio * 100.0d);
            dialogViews.progressBar.setProgress((int) Math.floor(ratio * 1000.0d));
            dialogViews.percentText.setText(percent + "%");
            dialogViews.sizeText.setText(
                    formatFileSize(downloadedBytes)
                            + " / " + formatFileSize(request.packageSize)
            );
        });
    }

    private static void continueInstall(
            final Activity activity,
            final UpdateRequest request) {
        // Runs on the main thread after a verified download, or from the retry button once a file
        // exists; a stale or cancelled request stops here.
        if (request != activeRequest || request.cancelled) {
            return;
        }
        // Without install permission, the permission screen is shown instead, and installation
        // resumes from onActivityResume after the user returns from settings.
        if (!canRequestPackageInstalls(activity)) {
            showInstallPermission(request);
            return;
        }
        installDownloadedApk(activity, request);
    }

    private static void showInstallPermission(final UpdateRequest request) {
        final Activity activity = activityReference.get();
        // Also called from onActivityResume when permission is still missing, in which case the
        // same screen is drawn again.
        final LinearLayout card = requireActiveCard(request);
        if (activity == null || card == null) {
            return;
        }
        card.removeAllViews();
        addHeader(activity, card, "需要安装权限",
                "只需为棋弈家开启一次“允许安装未知应用”", "✓");
        final TextView message = createText(
                activity,
                "APK 已下载并校验完成。点击下方按钮进入系统设置，开启权限后返回，应用会自动继续安装。",
                15,
                Color.rgb(68, 78, 90)
        );
        message.setGravity(Gravity.CENTER);
        message.setLineSpacing(0.0f, 1.25f);
        final LinearLayout.LayoutParams messageParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        messageParams.leftMargin = dp(activity, 28);
        messageParams.rightMargin = dp(activity, 28);
        messageParams.topMargin = dp(activity, 30);
        card.addView(message, messageParams);
        final LinearLayout actions = createActionsRow(activity);
        final Button settings = createButton(
                activity,
                "去开启权限",
                Color.WHITE,
                Color.rgb(230, 139, 45)
        );
        // This button uses the request overload, which sets awaitingInstallPermission so that
        // returning to the app continues the install.
        settings.setOnClickListener(view -> openInstallPermissionSettings(request));
        actions.addView(settings, weightedButtonParams(activity, false));
        if (!request.forceUpdate) {
            final Button skip = createButton(
                    activity, "跳过", Color.rgb(84, 94, 106), Color.rgb(235, 237, 240)
            );
            skip.setOnClickListener(view -> skipUpdate(request));
            actions.addView(skip, weightedButtonParams(activity, true));
        }
        card.addView(actions);
    }

    private static void openInstallPermissionSettings(final UpdateRequest request) {
        final Activity activity = activityReference.get();
        if (activity == null || request != activeRequest) {
            return;
        }
        // The flag is set before the settings page opens, because the resume that consumes it
        // follows that launch.
        request.awaitingInstallPermission = true;
        try {
            openInstallPermissionSettings(activity);
        } catch (final RuntimeException error) {
            // If neither settings page can be opened, the flag is cleared so a later resume does
            // not try to install, and the reason is shown on the error screen.
            request.awaitingInstallPermission = false;
            Log.e(TAG, "打开 APK 安装权限设置失败", error);
            showDownloadError(request, "无法打开 APK 安装权限设置");
        }
    }

    private static void installDownloadedApk(
            final Activity activity,
            final UpdateRequest request) {
        final File apk = request.downloadedFile;
        // The file is checked again on every launch, including "reopen installer", so a deleted or
        // resized cache file leads to the error screen instead of the installer.
        if (request != activeRequest || apk == null
                || !apk.isFile() || apk.length() != request.packageSize) {
            showDownloadError(request, "已下载 APK 不存在或大小发生变化");
            return;
        }
        try {
            // The APK is passed to the installer as a content Uri from CocosAppUpdateFileProvider
            // with a read grant, not as a file path.
            final Uri contentUri =
                    CocosAppUpdateFileProvider.createUri(activity, apk);
            final Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            install.setData(contentUri);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
            // The waiting screen is drawn only after startActivity returns without throwing; no
            // reply is sent to the script for this step.
            renderInstallWaiting(activity, request);
        } catch (final RuntimeException error) {
            Log.e(TAG, "启动 Android 系统安装器失败", error);
            showDownloadError(request, "无法打开系统安装器，请重试");
        }
    }

    private static void renderInstallWaiting(
            final Activity activity,
            final UpdateRequest request) {
        final LinearLayout card = requireActiveCard(request);
        if (card == null) {
            return;
        }
        card.removeAllViews();
        addHeader(activity, card, "等待完成安装",
                "请在系统安装界面确认更新棋弈家", "✓");
        final TextView message = createText(
                activity,
                "如果不小心关闭了系统安装界面，可以点击“重新打开安装器”。",
                15,
                Color.rgb(68, 78, 90)
        );
        message.setGravity(Gravity.CENTER);
        final LinearLayout.LayoutParams messageParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        messageParams.topMargin = dp(activity, 32);
        card.addView(message, messageParams);

        final LinearLayout actions = createActionsRow(activity);
        final Button reopen = createButton(
                activity,
                "重新打开安装器",
                Color.WHITE,
                Color.rgb(230, 139, 45)
        );
        // Reopening repeats installDownloadedApk, so the file check and the content Uri are both
        // done again.
        reopen.setOnClickListener(view -> installDownloadedApk(activity, request));
        actions.addView(reopen, weightedButtonParams(activity, false));
        if (!request.forceUpdate) {
            final Button skip = createButton(
                    activity,
                    "跳过",
                    Color.rgb(84, 94, 106), Color.rgb(235, 237, 240));
            skip.setOnClickListener(view -> skipUpdate(request));
            actions.addView(skip, weightedButtonParams(activity, true));
        }
        card.addView(actions);
    }

    private static void showDownloadError(
            final UpdateRequest request,
            final String reason) {
        final Activity activity = activityReference.get();
        // A stale request, a missing dialog or a lost Activity makes this return quietly; this is
        // how errors from cancelled downloads are discarded.
        final LinearLayout card = requireActiveCard(request);
        if (activity == null || card == null) {
            return;
        }
        card.removeAllViews();
        addHeader(activity, card, "更新未完成", "请检查网络或安装权限后重试", "!");
        final TextView message = createText(
                activity,
                reason == null ? "Android 更新流程失败" : reason,
                15,
                Color.rgb(176, 67, 58)
        );
        message.setGravity(Gravity.CENTER);
        final LinearLayout.LayoutParams messageParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        messageParams.topMargin = dp(activity, 28);
        card.addView(message, messageParams);
        final LinearLayout actions = createActionsRow(activity);
        // The label and the action both depend on downloadedFile: null means no verified APK, so
        // the button downloads again; otherwise it goes back through continueInstall and its
        // permission check.
        final Button retry = createButton(
                activity,
                request.downloadedFile == null ? "重新下载" : "重新安装",
                Color.WHITE, Color.rgb(230, 139, 45)
        );
        retry.setOnClickListener(view -> {
            if (request.downloadedFile == null) {
                startDownload(request);
                return;
            }
            continueInstall(activity, request);
        });
        actions.addView(retry, weightedButtonParams(activity, false));
        if (!request.forceUpdate) {
            final Button skip = createButton(
                    activity,
                    "跳过",
                    Color.rgb(84, 94, 106), Color.rgb(235, 237, 240));
            skip.setOnClickListener(view -> skipUpdate(request));
            actions.addView(skip, weightedButtonParams(activity, true));
        }
        card.addView(actions);
    }

    private static void skipUpdate(final UpdateRequest request) {
        // Skipping is refused for stale requests, forced updates and while downloading, which also
        // makes the back key and skip buttons harmless during a download.
        if (request != activeRequest || request.forceUpdate || request.downloading) {
            return;
        }
        // The request is cancelled and cleared before the dialog closes, so any queued posts for
        // it find it inactive.
        request.cancelled = true;
        activeRequest = null;
        dismissDialog();
        // The script is told "skipped", after which a new "show" request is accepted.
        dispatchLifecycle(request.requestId, "skipped");
    }

    private static void dispatchLifecycle(
            final String requestId,
            final String event) {
        // Lifecycle replies succeed with data {"event": ...}; the events sent are "presented" and
        // "skipped".
        final JSONObject data = new JSONObject();
        putJson(data, "event", event);
        dispatchResponse(requestId, true, 0, null, data);
    }

    private static void dispatchError(
            final String requestId,
            final int errorCode,
            final String errorStr) {
        dispatchResponse(requestId, false, errorCode, errorStr, null);
    }

    private static void dispatchInstallPermissionResult(
            final String requestId,
            final String event,
            final boolean permissionGranted) {
        // The data holds the event name ("checked", "permission_not_required" or
        // "settings_opened") and the granted flag.
        final JSONObject data = new JSONObject();
        putJson(data, "event", event);
        putJson(data, "granted", permissionGranted);
        dispatchResponse(requestId, true, 0, null, data);
    }

    private static void dispatchResponse(
            final String requestId,
            final boolean success,
            final int errorCode,
            final String errorStr,
            final JSONObject data) {
        // Every reply has the shape {"id","success","errorCode","errorStr","data"}: errorStr is
        // JSON null on success, and data is {} when none is given.
        final JSONObject response = new JSONObject();
        putJson(response, "id", requestId);
        putJson(response, "success", success);
        putJson(response, "errorCode", errorCode);
        putJson(response, "errorStr", errorStr == null ? JSONObject.NULL : errorStr);
        putJson(response, "data", data == null ? new JSONObject() : data);
        // The reply is turned into a string here, and that string is what the game-thread task
        // sends to the script.
        final String value = response.toString();
        CocosHelper.runOnGameThread(() -> JsbBridgeWrapper.getInstance()
                .dispatchEventToScript(RESPONSE_EVENT, value));
    }

    private static void putJson(
            final JSONObject target,
            final String key,
            final Object value) {
        // A JSONException is logged and that key is left out, so the reply is still sent with the
        // remaining fields.
        try {
            target.put(key, value);
        } catch (final JSONException error) {
            Log.e(TAG, "构造 App 更新响应 JSON 失败", error);
        }
    }

    private static void addHeader(
            final Activity activity,
            final LinearLayout card,
            final String title,
            final String subtitle,
            final String iconText) {
        final LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // The 44 dp icon with a 22 dp corner radius is drawn as a circle behind a single glyph.
        final TextView icon = createText(activity, iconText, 25, Color.WHITE);
        icon.setTypeface(Typeface.DEFAULT_BOLD);
        icon.setGravity(Gravity.CENTER);
        icon.setBackground(createRoundedBackground(
                Color.rgb(230, 139, 45), dp(activity, 22)
        ));
        header.addView(icon, new LinearLayout.LayoutParams(
                dp(activity, 44), dp(activity, 44)
        ));
        final LinearLayout titleBlock = new LinearLayout(activity);
        titleBlock.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 gives the title block all the header width left after the icon and
        // its 14 dp gap.
        final LinearLayout.LayoutParams titleBlockParams =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        titleBlockParams.leftMargin = dp(activity, 14);
        header.addView(titleBlock, titleBlockParams);
        final TextView titleText = createText(activity, title, 21, Color.rgb(35, 45, 58));
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        titleBlock.addView(titleText);
        final TextView subtitleText =
                createText(activity, subtitle, 12, Color.rgb(105, 114, 124));
        final LinearLayout.LayoutParams subtitleParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        subtitleParams.topMargin = dp(activity, 2);
        titleBlock.addView(subtitleText, subtitleParams);
        card.addView(header);
    }

    private static void addVersionBlock(
            final Activity activity,
            final LinearLayout row,
            final String label,
            final String value,
            final boolean highlighted) {
        final LinearLayout block = new LinearLayout(activity);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setGravity(Gravity.CENTER);
        block.setPadding(0, dp(activity, 7), 0, dp(activity, 7));
        // The highlighted block, used for the new version, gets warmer background and text colours
        // than the current-version block.
        block.setBackground(createRoundedBackground(
                highlighted ? Color.rgb(255, 239, 216) : Color.rgb(239, 241, 244),
                dp(activity, 12)
        ));
        final TextView labelView = createText(activity, label, 11, Color.rgb(112, 120, 130));
        labelView.setGravity(Gravity.CENTER);
        block.addView(labelView);
        final TextView valueView = createText(
                activity,
                value,
                17,
                highlighted ? Color.rgb(205, 107, 25) : Color.rgb(50, 60, 72)
        );
        valueView.setTypeface(Typeface.DEFAULT_BOLD);
        valueView.setGravity(Gravity.CENTER);
        block.addView(valueView);
        // Both version blocks use weight 1 with width 0, so they share the row equally around the
        // fixed 50 dp arrow.
        row.addView(block, new LinearLayout.LayoutParams(0, dp(activity, 56), 1.0f));
    }

    private static TextView createText(
            final Activity activity,
            final String value,
            final int sizeSp,
            final int color) {
        final TextView textView = new TextView(activity);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setTextColor(color);
        // Turning off font padding keeps text heights close to the sp sizes, which the fixed 44–56
        // dp boxes rely on.
        textView.setIncludeFontPadding(false);
        return textView;
    }

    private static Button createButton(
            final Activity activity,
            final String label,
            final int textColor,
            final int backgroundColor) {
        final Button button = new Button(activity);
        button.setText(label);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTextColor(textColor);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        // Both minimum heights are cleared so the 46 dp height from weightedButtonParams decides
        // the button height, not the theme minimum.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(activity, 14), 0, dp(activity, 14), 0);
        button.setBackground(createRoundedBackground(backgroundColor, dp(activity, 12)));
        return button;
    }

    private static LinearLayout createActionsRow(final Activity activity) {
        final LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        return row;
    }

    private static LinearLayout.LayoutParams weightedButtonParams(
            final Activity activity,
            final boolean hasLeftMargin) {
        // With width 0 and weight 1, one button fills the row and two buttons split it equally;
        // the second one gets a 12 dp gap on its left.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                dp(activity, 46),
                1.0f
        );
        if (hasLeftMargin) {
            params.leftMargin = dp(activity, 12);
        }
        return params;
    }

    private static GradientDrawable createRoundedBackground(
            final int color,
            final int radius) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    private static LinearLayout requireActiveCard(final UpdateRequest request) {
        // Returns null when the request is stale or the dialog is gone, and every screen method
        // treats null as "draw nothing".
        if (request != activeRequest || dialogViews == null) {
            return null;
        }
        return dialogViews.cardLayout;
    }

    private static void dismissDialog() {
        final DialogViews views = dialogViews;
        // The field is cleared first, so requireActiveCard returns null from now on even if the
        // dialog was already hidden.
        dialogViews = null;
        if (views != null && views.dialog.isShowing()) {
            views.dialog.dismiss();
        }
    }

    private static int dp(
            final Activity activity,
            final int value) {
        // Converts dp to pixels using the screen density and rounds; for example, 24 dp at density
        // 2.75 is 66 px.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                activity.getResources().getDisplayMetrics()
        ));
    }

    private static String getCurrentVersionLabel(final Activity activity) {
        try {
            final PackageInfo packageInfo = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            final String versionName = packageInfo.versionName == null
                    ? "未知"
                    : packageInfo.versionName;
            // On Android P and above the long version code is used, and older releases fall back
            // to the int field.
            final long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;
            return versionName + " (" + versionCode + ")";
        } catch (final PackageManager.NameNotFoundException error) {
            Log.e(TAG, "读取当前 Android 版本失败", error);
            return "未知";
        }
    }

    private static boolean canRequestPackageInstalls(final Activity activity) {
        // Below Android O, installs need no per-app grant, so this is always true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls();
    }

    private static void openInstallPermissionSettings(
            final Activity activity) {
        final Uri packageUri = Uri.parse("package:" + activity.getPackageName());
        try {
            final Intent app = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    packageUri
            );
            activity.startActivity(app);
        } catch (final ActivityNotFoundException error) {
            Log.w(TAG, "设备没有专属未知来源设置页，回退应用详情", error);
            final Intent details = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    packageUri
            );
            activity.startActivity(details);
        }
    }

    private static String formatFileSize(final long bytes) {
        // Uses binary units with one decimal: 1,572,864 gives "1.5 MB", 1,536 gives "1.5 KB", and
        // 1,023 stays "1023 B".
        if (bytes >= 1024L * 1024L) {
            return String.format(
                    Locale.CHINA,
                    "%.1f MB",
                    bytes / 1_048_576.0d
            );
        }
        if (bytes >= 1024L) {
            return String.format(Locale.CHINA, "%.1f KB", bytes / 1024.0d);
        }
        return bytes + " B";
    }

    private static String toHex(final byte[] bytes) {
        final StringBuilder value = new StringBuilder(bytes.length * 2);
        for (final byte current : bytes) {
            // Masking with 0xff turns a byte of -1 into "ff" rather than a sign-extended value, so
            // a 32-byte digest gives 64 lowercase characters, the same form parseUpdateRequest
            // requires.
            value.append(String.format(Locale.ROOT, "%02x", current & 0xff));
        }
        return value.toString();
    }

    private static boolean isRedirectResponse(final int responseCode) {
        // Treats 301, 302, 303, 307 and 308 as redirects; every other code is handled as a final
        // response.
        return responseCode == HttpURLConnection.HTTP_MOVED_PERM
                || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                || responseCode == 307
                || responseCode == 308;
    }

    private static void cleanupOldPackages(
            final File directory,
            final File currentApk,
            final File currentPartial) {
        // listFiles returns null when the directory cannot be read, and then nothing is deleted.
        final File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (final File file : files) {
            if (file.equals(currentApk) || file.equals(currentPartial)) {
                continue;
            }
            // Files from other updates are deleted too; a non-empty subdirectory cannot be deleted
            // this way, so it is only logged.
            if (!file.delete()) {
                Log.w(TAG, "无法清理旧 APK 缓存：" + file.getName());
            }
        }
    }
}
