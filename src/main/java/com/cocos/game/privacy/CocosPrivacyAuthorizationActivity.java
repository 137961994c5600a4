/*
 * Entry screen that keeps the game behind privacy consent. onCreate loads the manifest config and
 * either launches the configured game activity at once when consent is stored, or shows the
 * consent dialog on a plain background. Accepting, from the dialog or the exit prompt, saves
 * consent and then launches; rejecting or pressing back opens the exit prompt, whose exit button
 * saves a refusal and removes the task. isLaunchingCocos and the stored-consent check in
 * launchCocosActivity allow one launch attempt at a time and only once consent is saved.
 */
package com.cocos.game.privacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

/** 展示隐私授权，并直接启动真正的游戏 Activity。 */
public final class CocosPrivacyAuthorizationActivity extends Activity
        implements CocosPrivacyAuthorizationDialog.OnPrivacyActionListener {
    /**
     * ARGB colors; the accent colors the positive button of the exit prompt.
     */
    private static final int ACCENT_COLOR = 0xFF28B8BE;
    private static final int BACKGROUND_COLOR = 0xFF6B6B6B;
    /**
     * Loaded in onCreate before any method reads it.
     */
    private CocosPrivacyAuthorizationConfig privacyConfig;

    private CocosPrivacyAuthorizationDialog privacyDialog;
    private AlertDialog exitConfirmationDialog;

    /** 防止重复启动 Cocos。 */
    private boolean isLaunchingCocos;

    /** 持久化拒绝状态并退出用户明确拒绝的应用。 */
    private void exitApplication() {
        CocosPrivacyAuthorizationStore.setPrivacyAuthorized(this, false);
        finishAndRemoveTask();
    }

    /** 授权后启动配置的 Cocos Activity。 */
    private void launchCocosActivity() {
        if (isLaunchingCocos) return;
        // Launch is refused unless consent is really stored; the consent dialog is shown again
        // instead.
        if (!CocosPrivacyAuthorizationStore.isPrivacyAuthorized(this)) {
            showPrivacyAuthorization();
            return;
        }
        final String targetActivityName = privacyConfig.getTargetActivityName();
        // Config turns a missing manifest entry into "", so an absent target ends here with a
        // toast.
        if (targetActivityName.isEmpty()) {
            Toast.makeText(this, "隐私模块缺少 Cocos Activity 配置", Toast.LENGTH_LONG).show();
            return;
        }
        // Set before startActivity so a repeated accept returns at the top while the launch is
        // under way.
        isLaunchingCocos = true;
        final Intent gameIntent = new Intent();
        // The class name is resolved inside this app's own package.
        gameIntent.setClassName(getPackageName(), targetActivityName);
        // If the game activity is already in the task, the activities above it are cleared and it
        // comes to the front.
        gameIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(gameIntent);
            // 禁用转场动画。
            overridePendingTransition(0, 0);
            // Removing this screen means back from the game does not return to the consent page.
            finish();
        } catch (ActivityNotFoundException | SecurityException error) {
            // Cleared so the user can try accepting again.
            isLaunchingCocos = false;
            Toast.makeText(this, "无法启动 Cocos，请检查隐私模块目标 Activity 配置", Toast.LENGTH_LONG).show();
        }
    }

    /** 在应用内策略页打开协议链接。 */
    private void openPolicyUrl(@NonNull String url, @NonNull String title) {
        final Intent intent = new Intent(this, CocosPrivacyPolicyActivity.class);
        intent.setData(Uri.parse(url));
        intent.putExtra(CocosPrivacyPolicyActivity.EXTRA_TITLE, title);
        startActivity(intent);
    }

    /** 持久化通过状态，然后启动游戏 Activity。 */
    private void persistAuthorizationAndContinue() {
        // Launch happens only after the write succeeds; on failure the screen stays so the user
        // can retry.
        if (!CocosPrivacyAuthorizationStore.setPrivacyAuthorized(this, true)) {
            Toast.makeText(this, "保存隐私授权状态失败，请重试", Toast.LENGTH_LONG).show();
            return;
        }
        launchCocosActivity();
    }

    /** 显示退出确认对话框。 */
    private void showExitConfirmation() {
        if (isFinishing() || isDestroyed()) return;
        // Prevents stacking a second prompt.
        if (exitConfirmationDialog != null && exitConfirmationDialog.isShowing()) return;
        exitConfirmationDialog = new AlertDialog.Builder(this)
                .setTitle("温馨提示")
                .setMessage("进入应用前，您需要先同意《用户协议》和《隐私政策》。"
                        + "您可以同意并继续，或确认退出应用。")
                .setPositiveButton("同意并继续",
                        (dialog, which) -> persistAuthorizationAndContinue())
                .setNegativeButton("退出应用", (dialog, which) -> exitApplication())
                .setCancelable(true)
                .create();
        exitConfirmationDialog.setCanceledOnTouchOutside(false);
        exitConfirmationDialog.show();
        // getButton returns the buttons only after show, so the colors are set afterwards.
        exitConfirmationDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ACCENT_COLOR);
        exitConfirmationDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFF888888);
    }

    /** 以纯色背景展示隐私授权对话框。 */
    private void showPrivacyAuthorization() {
        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BACKGROUND_COLOR);
        setContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getWindow().setStatusBarColor(BACKGROUND_COLOR);
        getWindow().setNavigationBarColor(BACKGROUND_COLOR);
        privacyDialog = new CocosPrivacyAuthorizationDialog(this, this);
        privacyDialog.show();
    }

    /** 持久化授权并从隐私模块启动 Cocos。 */
    @Override
    public void onAccept() {
        persistAuthorizationAndContinue();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open prompt, otherwise it opens one; it never exits directly.
        if (exitConfirmationDialog != null && exitConfirmationDialog.isShowing()) {
            exitConfirmationDialog.dismiss();
            return;
        }
        showExitConfirmation();
    }

    /** 已授权时直接启动 Cocos，否则展示隐私授权。 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        privacyConfig = CocosPrivacyAuthorizationConfig.load(this);
        // With stored consent no UI is built and a successful launch finishes this activity.
        if (CocosPrivacyAuthorizationStore.isPrivacyAuthorized(this)) {
            launchCocosActivity();
            return;
        }
        showPrivacyAuthorization();
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before destruction so their windows do not outlive the activity.
        if (privacyDialog != null && privacyDialog.isShowing()) privacyDialog.dismiss();
        if (exitConfirmationDialog != null && exitConfirmationDialog.isShowing())
            exitConfirmationDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onOpenPrivacyPolicy() {
        openPolicyUrl(privacyConfig.getPrivacyPolicyUrl(), "隐私政策");
    }

    @Override
    public void onOpenUserAgreement() {
        openPolicyUrl(privacyConfig.getUserAgreementUrl(), "用户协议");
    }

    @Override
    public void onReject() {
        showExitConfirmation();
    }
}
