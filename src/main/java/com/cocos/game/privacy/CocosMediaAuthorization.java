/*
 * Shows an explanation dialog before one media capability is used, handling one request at a time,
 * and reports the outcome through a callback that gets null on success. request first checks the
 * page state, privacy consent and any saved media consent, and only then builds the dialog. The
 * static pendingDialog and pendingCallback pair holds the single open request and is shared by the
 * button, cancel and dismiss listeners and by cancelPending. finish clears that pair before
 * calling back, so the first listener to fire delivers the result and later listeners find a
 * different dialog and do nothing.
 */
package com.cocos.game.privacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** 在系统能力请求前展示权限用途说明。 */
public final class CocosMediaAuthorization {
    /** 媒体授权结果回调。 */
    public interface Callback {
        /**
         * error is null when the capability may be used; otherwise it is a user-facing message
         * explaining why not.
         */
        void onResult(@Nullable String error);
    }

    /**
     * One slot for the whole process, always set and cleared together with pendingCallback;
     * non-null means a request is open and new ones are turned away.
     */
    private static AlertDialog pendingDialog;
    private static Callback pendingCallback;

    private CocosMediaAuthorization() {}

    /** 取消属于该 Activity 的未完成媒体权限说明弹层。 */
    public static void cancelPending(@NonNull Activity activity) {
        // Matches by owner activity set in request; cancel fires the cancel listener, so the
        // stored callback still receives the cancel message.
        if (pendingDialog != null && pendingDialog.getOwnerActivity() == activity) pendingDialog.cancel();
    }

    private static void finish(@NonNull DialogInterface dialog, @Nullable String error) {
        // A button click also dismisses the dialog, so finish runs twice; the first call nulls
        // pendingDialog and this check drops the second.
        if (dialog != pendingDialog) return;
        // The slot is cleared before the callback runs, so the callback may start a new request
        // without being rejected as pending.
        Callback callback = pendingCallback;
        pendingCallback = null;
        pendingDialog = null;
        if (callback != null) callback.onResult(error);
    }

    /** 展示具体权限用途说明，并只在用户同意后重新校验隐私授权。 */
    public static void request(
            @NonNull Activity activity,
            CocosPrivacyAuthorizationStore.MediaCapability capability,
            @NonNull Callback callback) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            callback.onResult("当前页面已关闭");
            return;
        }
        if (!CocosPrivacyAuthorizationStore.isPrivacyAuthorized(activity)) {
            callback.onResult("隐私授权已撤回，请重新启动应用并同意隐私政策后使用");
            return;
        }
        // Already granted: no dialog, immediate success.
        if (CocosPrivacyAuthorizationStore.isMediaAuthorized(activity, capability)) {
            callback.onResult(null);
            return;
        }
        // A second request fails at once instead of overwriting the first caller's callback.
        if (pendingDialog != null) {
            callback.onResult("请先完成当前权限说明");
            return;
        }
        String title, message;
        switch (capability) {
            case PHOTO_LIBRARY:
                title = "相册权限说明";
                message = "需要申请相册中的图片读取权限（旧版安卓显示为存储权限），"
                        + "用于读取您选择的图片并上传。";
                break;
            case IMAGE_UPLOAD:
                title = "图片访问与上传说明";
                message = "通过系统图片选择器获取您主动选择的图片，用于上传和识别棋盘局面。"
                        + "只读取您选中的图片，无需申请完整相册或存储权限。";
                break;
            case CAMERA:
                title = "相机权限说明";
                message = "需要申请相机（拍照）权限，用于在局面修改界面拍摄棋盘，"
                        + "上传照片并识别棋盘局面。";
                break;
            case RECORDING:
                title = "麦克风权限说明";
                message = "需要申请麦克风（录音）权限，用于录制并发送棋谱语音评论。"
                        + "仅在您主动录音时使用麦克风。";
                break;
            default:
                throw new IllegalArgumentException("未知媒体能力: " + capability);
        }
        // pendingDialog is assigned before show, so every listener comparison below sees the live
        // dialog.
        pendingCallback = callback;
        pendingDialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message + "\n\n您可以取消本次操作，也可以在设置中撤回授权。")
                .setPositiveButton("同意并继续", (dialog, which) -> {
                    if (dialog != pendingDialog) return;
                    // Consent is checked again at click time because it can be revoked through the
                    // bridge while the dialog is open.
                    if (activity.isFinishing()
                            || activity.isDestroyed()
                            || !CocosPrivacyAuthorizationStore.isPrivacyAuthorized(activity)) {
                        finish(dialog, "授权已失效，请重新进入应用");
                        return;
                    }
                    if (CocosPrivacyAuthorizationStore.authorizeMedia(activity, capability))
                        finish(dialog, null);
                    else finish(dialog, "保存授权失败，请重试");
                })
                .setNegativeButton("取消", (dialog, which) -> finish(dialog, "已取消授权"))
                .setOnCancelListener(dialog -> finish(dialog, "已取消授权"))
                .setOnDismissListener(dialog -> finish(dialog, "已取消授权"))
                .create();
        // Lets cancelPending find this dialog by activity.
        pendingDialog.setOwnerActivity(activity);
        pendingDialog.setCanceledOnTouchOutside(false);
        try {
            pendingDialog.show();
        } catch (RuntimeException error) {
            Log.e("QYJMediaAuthorization", "显示权限用途说明失败", error);
            // If show throws, the slot is released and the caller told, otherwise every later
            // request would fail as pending.
            finish(pendingDialog, "显示权限用途说明失败，请重试");
        }
    }
}
