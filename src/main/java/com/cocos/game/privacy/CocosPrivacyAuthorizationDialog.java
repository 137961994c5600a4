/*
 * Shows a modal consent card that the user cannot cancel, built entirely in code: a title, a
 * scrollable policy text with tappable agreement and policy links, an accept button and a reject
 * button. Every user action, including releasing the back key, is forwarded to the supplied
 * listener. The dialog never dismisses itself, so the listener decides whether to close it. The
 * content view and window styling are set up in onCreate. The window size is applied in onStart
 * because the window is only laid out once the dialog is shown.
 */
package com.cocos.game.privacy;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

public final class CocosPrivacyAuthorizationDialog extends Dialog {

    /**
     * Callbacks for every user action in the dialog; because the dialog stays open, any of them
     * can fire more than once.
     */
    public interface OnPrivacyActionListener {
        void onOpenUserAgreement();
        void onOpenPrivacyPolicy();
        void onAccept();
        void onReject();
    }

    private static final int CARD_BACKGROUND_COLOR = 0xFFFFFFFF;
    private static final int ACCENT_COLOR = 0xFF28B8BE;
    private static final int BODY_TEXT_COLOR = 0xFF333333;
    private static final int SECONDARY_TEXT_COLOR = 0xFF999999;

    /**
     * Called directly with no null check by the buttons, the links and the back key, so it must be
     * non-null.
     */
    private final OnPrivacyActionListener actionListener;

    public CocosPrivacyAuthorizationDialog(Context context, OnPrivacyActionListener actionListener) {
        super(context);
        this.actionListener = actionListener;
        // Turning off cancel for both back and outside touches means the only way out is through
        // the listener; the key listener below turns back into a reject instead.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnKeyListener((dialog, keyCode, event) -> {
            // Only the key-up event of back is handled, so one press calls onReject once rather
            // than on both down and up; all other keys fall through with false.
            if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
                return false;
            }
            actionListener.onReject();
            return true;
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(createContentView(getContext()));

        Window window = getWindow();
        if (window == null) {
            return;
        }
        // The transparent window background lets the rounded corners drawn by the card show.
        // Clearing dim and decor padding makes the card fill the window without a shaded backdrop.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.getDecorView().setPadding(0, 0, 0, 0);
    }

    @Override
    protected void onStart() {
        // The size is recomputed on every start, so it follows the current display metrics.
        super.onStart();
        Window window = getWindow();
        if (window == null) {
            return;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Width is 82% of the screen, capped at 680dp; e.g. 1080px at density 3 gives min(886,
        // 2040) = 886, while 2560px at density 2 gives min(2099, 1360) = 1360.
        int dialogWidth = Math.min(Math.round(metrics.widthPixels * 0.82f), dp(getContext(), 680));
        // Height has no cap, so the card always takes 90% of the screen height.
        int dialogHeight = Math.round(metrics.heightPixels * 0.90f);
        window.setLayout(dialogWidth, dialogHeight);
    }

    private View createContentView(Context context) {
        LinearLayout contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setPadding(dp(context, 28), dp(context, 24), dp(context, 28), dp(context, 18));
        contentView.setBackground(createRoundedBackground(CARD_BACKGROUND_COLOR, dp(context, 10)));

        TextView titleView = new TextView(context);
        titleView.setText("用户隐私政策");
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(24f);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER);
        contentView.addView(titleView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        Space titleSpace = new Space(context);
        contentView.addView(titleSpace, new LinearLayout.LayoutParams(
                1,
                dp(context, 16)));

        // With zero height and weight 1, the scroll view gets only the space left between the
        // title and the buttons, so long text scrolls while both buttons stay visible.
        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(true);

        TextView policyTextView = new TextView(context);
        policyTextView.setText(createPrivacyText());
        policyTextView.setTextColor(BODY_TEXT_COLOR);
        policyTextView.setTextSize(16f);
        policyTextView.setLineSpacing(0, 1.35f);
        // The link movement method is what makes the clickable spans respond to taps. The
        // transparent highlight hides the tint a tapped span would otherwise show.
        policyTextView.setHighlightColor(Color.TRANSPARENT);
        policyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // Right padding keeps the text clear of the vertical scrollbar.
        policyTextView.setPadding(0, 0, dp(context, 8), dp(context, 8));
        scrollView.addView(policyTextView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        contentView.addView(scrollView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f));

        Space contentSpace = new Space(context);
        contentView.addView(contentSpace, new LinearLayout.LayoutParams(
                1,
                dp(context, 14)));

        // A styled TextView with a click listener stands in as the accept button; it has a fixed
        // 50dp height.
        TextView acceptButton = new TextView(context);
        acceptButton.setText("同意并继续");
        acceptButton.setTextColor(Color.WHITE);
        acceptButton.setTextSize(18f);
        acceptButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        acceptButton.setGravity(Gravity.CENTER);
        acceptButton.setBackground(createRoundedBackground(ACCENT_COLOR, dp(context, 7)));
        acceptButton.setOnClickListener(view -> actionListener.onAccept());
        contentView.addView(acceptButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(context, 50)));

        TextView rejectButton = new TextView(context);
        rejectButton.setText("不同意");
        rejectButton.setTextColor(SECONDARY_TEXT_COLOR);
        rejectButton.setTextSize(17f);
        rejectButton.setGravity(Gravity.CENTER);
        rejectButton.setOnClickListener(view -> actionListener.onReject());
        contentView.addView(rejectButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(context, 48)));

        return contentView;
    }

    private SpannableString createPrivacyText() {
        // Both bracketed link titles appear in this text exactly as written; the policy title
        // occurs twice and the agreement title once.
        String text = "我们非常重视您的用户权益与个人信息保护。在您使用本 APP 服务前，请充分阅读并理解《用户协议》和《隐私政策》。"
                + "\n\n"
                + "1. 为保障账户、网络和运行安全，我们可能处理设备基本信息、应用运行信息、网络状态和日志，用于安全风控、故障诊断及服务优化。"
                + "\n"
                + "2. 相机、相册或存储权限仅在您主动拍照、选择图片或保存图片时申请和使用。"
                + "\n"
                + "3. 麦克风权限仅在您主动录制棋谱语音评论时申请和使用。"
                + "\n"
                + "4. 微信登录、分享、支付等第三方能力仅在您同意本协议后初始化，并在您主动使用对应功能时调用。"
                + "\n"
                + "5. 您可以在应用设置中撤回本授权；撤回后，后续启动将再次征得您的同意。具体处理规则和第三方共享清单请查看《隐私政策》。"
                + "\n\n"
                + "如您同意以上内容，请点击“同意并继续”。";
        SpannableString spannable = new SpannableString(text);
        // The link text must match the wording in the text character for character, or no span is
        // added.
        applyClickableText(spannable, "《用户协议》", actionListener::onOpenUserAgreement);
        applyClickableText(spannable, "《隐私政策》", actionListener::onOpenPrivacyPolicy);
        return spannable;
    }

    /**
     * Scans from left to right and marks every non-overlapping occurrence of linkText. It restarts
     * just past each match and returns once indexOf finds nothing, so the policy title gets two
     * spans that both run the same action.
     */
    private void applyClickableText(SpannableString spannable, String linkText, Runnable action) {
        String text = spannable.toString();
        int searchStart = 0;
        while (searchStart < text.length()) {
            int start = text.indexOf(linkText, searchStart);
            if (start < 0) {
                return;
            }
            int end = start + linkText.length();
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    action.run();
                }

                @Override
                public void updateDrawState(TextPaint textPaint) {
                    // Links are drawn in the accent colour without the default underline.
                    textPaint.setColor(ACCENT_COLOR);
                    textPaint.setUnderlineText(false);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            searchStart = end;
        }
    }

    private static GradientDrawable createRoundedBackground(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Converts dp to pixels by rounding value times density; e.g. 28dp at density 2.75 gives 77px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
