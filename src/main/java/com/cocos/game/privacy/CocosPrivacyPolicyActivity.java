/*
 * Shows a policy document that is fetched as JSON from the http(s) URL in the intent data, inside
 * a white rounded card built entirely in code. onCreate validates that URL, builds the views, then
 * calls loadDocument, which downloads and parses the body on one background thread and hands the
 * result to the UI thread for PrivacyProtocolView to render. A status panel covers the document
 * until rendering succeeds, or shows an error message instead. Links tapped in the rendered text
 * come back through openDocumentLink, which either opens another JSON document in a new instance
 * of this activity, scrolls to an anchor, or offers the system browser after a confirmation
 * dialog. onDestroy cancels the download and closes any open connection and dialog.
 */
package com.cocos.game.privacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public final class CocosPrivacyPolicyActivity extends Activity {
    /**
     * Intent extra key for the title shown until the loaded document's "b" field replaces it;
     * package-private so other classes in this package can set it.
     */
    static final String EXTRA_TITLE = "com.cocos.game.privacy.POLICY_TITLE";

    private static final int BACKGROUND_COLOR = 0xFF6B6B6B;
    private static final int ACCENT_COLOR = 0xFF28B8BE;

    /**
     * A single thread means a load task never runs alongside another; onDestroy shuts it down.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private PrivacyProtocolView documentView;
    private ScrollView documentScroll;
    private LinearLayout statusPanel;
    private ProgressBar loadingIndicator;
    private TextView titleView;
    private TextView statusText;
    private Uri documentUri;
    private Future<?> loadTask;
    /**
     * Volatile because the loader thread writes it and onDestroy reads it on the UI thread to
     * disconnect a blocked request.
     */
    private volatile HttpURLConnection activeConnection;
    /**
     * Kept so repeated taps don't stack dialogs and so onDestroy can dismiss it.
     */
    private AlertDialog browserConfirmation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri intentUri = intent.getData();
        // Rejects anything that is not http/https with a host and a path ending in ".json".
        // onDestroy still runs after this early finish, but it null-checks loadTask,
        // activeConnection and browserConfirmation, so those unset fields are skipped.
        if (!isDocumentUrl(intentUri)) {
            Toast.makeText(this, "协议地址配置无效", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        documentUri = intentUri;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BACKGROUND_COLOR);
        // The root receives padding for the system bars, and the layout listener below subtracts
        // that padding.
        root.setFitsSystemWindows(true);
        setContentView(root);

        getWindow().setStatusBarColor(BACKGROUND_COLOR);
        getWindow().setNavigationBarColor(BACKGROUND_COLOR);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(28), dp(12), dp(28), dp(18));
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(Color.WHITE);
        cardBackground.setCornerRadius(dp(10));
        card.setBackground(cardBackground);
        root.addView(card, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Sizes the card after every layout: width is 82% of the padded width capped at 680dp, and
        // height is 90% of the padded height. For example, 1000px of width at density 2 gives
        // min(820, 1360) = 820px.
        root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int availableWidth = root.getWidth() - root.getPaddingLeft() - root.getPaddingRight();
            int availableHeight = root.getHeight() - root.getPaddingTop() - root.getPaddingBottom();
            FrameLayout.LayoutParams parameters = (FrameLayout.LayoutParams) card.getLayoutParams();
            int width = Math.min(Math.round(availableWidth * 0.82f), dp(680));
            int height = Math.round(availableHeight * 0.90f);
            // setLayoutParams requests another layout, which fires this listener again; returning
            // when nothing changed ends that loop.
            if (parameters.width == width && parameters.height == height) {
                return;
            }
            parameters.width = width;
            parameters.height = height;
            card.setLayoutParams(parameters);
        });

        FrameLayout titleBar = new FrameLayout(this);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                dp(36)
        );
        card.addView(titleBar, titleParams);

        titleView = new TextView(this);
        titleView.setText(intent.getStringExtra(EXTRA_TITLE));
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(18f);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams titleTextParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        // Equal 68dp margins keep the centered title clear of the 60dp back button and still
        // centered in the bar.
        titleTextParams.leftMargin = dp(68);
        titleTextParams.rightMargin = dp(68);
        titleBar.addView(titleView, titleTextParams);

        TextView backButton = new TextView(this);
        backButton.setText("返回");
        backButton.setTextColor(Color.WHITE);
        backButton.setTextSize(14f);
        backButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        backButton.setGravity(Gravity.CENTER);
        backButton.setFocusable(true);
        GradientDrawable backBackground = new GradientDrawable();
        backBackground.setColor(ACCENT_COLOR);
        backBackground.setCornerRadius(dp(7));
        backButton.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF),
                backBackground,
                null
        ));
        backButton.setOnClickListener(view -> finish());
        titleBar.addView(backButton, new FrameLayout.LayoutParams(dp(60), dp(32), Gravity.LEFT | Gravity.CENTER_VERTICAL));

        FrameLayout documentHost = new FrameLayout(this);
        // Zero height with weight 1 gives the document host all the card height left under the
        // 36dp title bar.
        LinearLayout.LayoutParams hostParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                0,
                1f
        );
        hostParams.topMargin = dp(8);
        card.addView(documentHost, hostParams);

        documentScroll = new ScrollView(this);
        // Stretches a short document to fill the visible area.
        documentScroll.setFillViewport(true);
        // The view reports each tapped link to openDocumentLink as a kind string and a raw target.
        documentView = new PrivacyProtocolView(this, this::openDocumentLink);
        documentScroll.addView(documentView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        documentHost.addView(documentScroll, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        statusPanel = new LinearLayout(this);
        statusPanel.setOrientation(LinearLayout.VERTICAL);
        statusPanel.setGravity(Gravity.CENTER);
        statusPanel.setPadding(dp(16), dp(16), dp(16), dp(16));
        statusPanel.setBackgroundColor(Color.WHITE);
        // Being clickable and stacked above the scroll view, the panel absorbs touches, so the
        // hidden document can't be scrolled or tapped while loading or after an error.
        statusPanel.setClickable(true);
        documentHost.addView(statusPanel, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        ));

        loadingIndicator = new ProgressBar(this);
        loadingIndicator.setIndeterminateTintList(ColorStateList.valueOf(ACCENT_COLOR));
        statusPanel.addView(loadingIndicator, new LinearLayout.LayoutParams(dp(32), dp(32)));

        statusText = new TextView(this);
        statusText.setText("正在加载协议…");
        statusText.setTextSize(16f);
        statusText.setTextColor(0xFF999999);
        statusText.setLineSpacing(0f, 1.35f);
        statusText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusTextParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        statusTextParams.topMargin = dp(12);
        statusPanel.addView(statusText, statusTextParams);

        // Starts only after every view field is assigned, because the load callbacks use them.
        loadDocument();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the loader thread, which the task's isInterrupted checks then
        // see.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // Read once into a local, because the loader thread may clear the field at the same
        // moment.
        HttpURLConnection connection = activeConnection;
        if (connection != null) {
            connection.disconnect();
        }
        loader.shutdownNow();
        if (browserConfirmation != null) {
            browserConfirmation.dismiss();
        }
        super.onDestroy();
    }

    private void loadDocument() {
        // Sends a GET with 15-second timeouts and no cache, requires HTTP 200, reads the UTF-8
        // body, parses it and renders on the UI thread. IO and JSON failures become error
        // messages, while an interrupted task returns silently.
        loadTask = loader.submit(() -> {
            HttpURLConnection connection = null;
            try {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                connection = (HttpURLConnection) new URL(documentUri.toString()).openConnection();
                // Published right after opening so onDestroy can disconnect even before the
                // response arrives.
                activeConnection = connection;
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setUseCaches(false);
                // A 3xx reply is therefore not followed; it fails the 200 check below as an
                // IOException.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "Lumera-Privacy/1.0");
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                // The request is actually sent here, so this is where network and timeout errors
                // surface.
                int statusCode = connection.getResponseCode();
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + statusCode);
                }

                StringBuilder json = new StringBuilder();
                try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    char[] buffer = new char[4096];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        // Checked for each chunk so a cancelled load stops between reads.
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }
                        json.append(buffer, 0, count);
                        // The limit is checked after each append and counts chars, not bytes: the
                        // read that takes the length past 2,097,152 throws.
                        if (json.length() > 2 * 1024 * 1024) {
                            throw new IOException("协议正文超出大小限制");
                        }
                    }
                }

                JSONObject document = new JSONObject(json.toString());
                // Switches to the UI thread, then posts through documentScroll so the work is
                // queued behind pending view work before the scroll's width is passed to render.
                runOnUiThread(() -> documentScroll.post(() -> {
                    // The activity may have finished while the download ran.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    try {
                        documentView.render(document, documentScroll.getWidth());
                        // A missing "b" field throws here, after render has already run, and the
                        // error panel is shown instead.
                        titleView.setText(document.getString("b"));
                        statusPanel.setVisibility(View.GONE);
                        // Posted again so the scroll runs after the rendered content is laid out;
                        // a URL without a fragment scrolls to the top.
                        documentScroll.post(() -> scrollToAnchor(documentUri.getFragment()));
                    } catch (JSONException renderException) {
                        Log.e("LMRPrivacyDocument", "协议 JSON 结构无效", renderException);
                        showLoadError("协议内容暂时无法显示，请稍后重新打开。");
                    }
                }));
            } catch (IOException exception) {
                Log.e("LMRPrivacyDocument", "协议下载失败", exception);
                // showLoadError touches views, so it must run on the UI thread.
                runOnUiThread(() -> showLoadError("协议加载失败，请检查网络后重新打开。"));
            } catch (JSONException exception) {
                Log.e("LMRPrivacyDocument", "协议 JSON 无效", exception);
                runOnUiThread(() -> showLoadError("协议内容暂时无法显示，请稍后重新打开。"));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                activeConnection = null;
            }
        });
    }

    /**
     * Resolves the target against the document URL. For a document at /p/privacy.json,
     * "terms.json#s2" becomes /p/terms.json#s2 on the same host. Kind "a" stays in this activity;
     * any other kind goes to the browser.
     */
    private void openDocumentLink(String kind, String target) {
        final Uri targetUri;
        try {
            // Both create and resolve throw IllegalArgumentException on malformed syntax.
            URI resolved = URI.create(documentUri.toString()).resolve(target);
            targetUri = Uri.parse(resolved.toString());
        } catch (IllegalArgumentException exception) {
            Toast.makeText(this, "协议链接格式无效", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isWebUrl(targetUri)) {
            Toast.makeText(this, "此链接无法打开", Toast.LENGTH_SHORT).show();
            return;
        }

        if ("a".equals(kind)) {
            String currentPath = documentUri.getPath();
            // Directory of the current document including its trailing slash, e.g. "/p/" for
            // "/p/privacy.json"; the path is non-null because onCreate checked it.
            String basePath = currentPath.substring(0, currentPath.lastIndexOf('/') + 1);
            // An internal link must be a JSON document with the same scheme and authority, and its
            // path must start with that directory string.
            if (!isDocumentUrl(targetUri)
                    || !documentUri.getScheme().equals(targetUri.getScheme())
                    || !documentUri.getAuthority().equals(targetUri.getAuthority())
                    || !targetUri.getPath().startsWith(basePath)) {
                Toast.makeText(this, "协议内链地址无效", Toast.LENGTH_SHORT).show();
                return;
            }
            // The same path means only the fragment differs (any query is ignored), so the link
            // scrolls within this document.
            if (targetUri.getPath().equals(documentUri.getPath())) {
                scrollToAnchor(targetUri.getFragment());
                return;
            }

            // The new instance shows a fixed title until its own document's "b" replaces it.
            Intent detailIntent = new Intent(this, CocosPrivacyPolicyActivity.class);
            detailIntent.setData(targetUri);
            detailIntent.putExtra(EXTRA_TITLE, "协议详情");
            startActivity(detailIntent);
            return;
        }

        // A dialog is already visible, so the tap is ignored.
        if (browserConfirmation != null && browserConfirmation.isShowing()) {
            return;
        }

        browserConfirmation = new AlertDialog.Builder(this)
                .setTitle("打开外部链接")
                .setMessage("是否允许使用系统浏览器打开此链接？\n\n网站：" + targetUri.getHost())
                .setNegativeButton("取消", null)
                .setPositiveButton("允许打开", (dialog, which) -> {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, targetUri);
                    browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // The selector limits resolution to apps that declare the browser category.
                    browserIntent.setSelector(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER));
                    try {
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException | SecurityException exception) {
                        Toast.makeText(this, "无法打开系统浏览器", Toast.LENGTH_LONG).show();
                    }
                })
                .create();
        browserConfirmation.show();
        // Buttons exist only after show(), so their colors are set afterwards.
        browserConfirmation.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ACCENT_COLOR);
        browserConfirmation.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFF888888);
    }

    /**
     * Scrolls to the view that documentView registered under the fragment. A null or empty id
     * means the top, and an unknown id only shows a toast. The anchor's getTop is used directly as
     * the scroll offset.
     */
    private void scrollToAnchor(String anchorId) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (anchorId == null || anchorId.isEmpty()) {
            documentScroll.smoothScrollTo(0, 0);
            return;
        }

        View anchorView = documentView.getNamedView(anchorId);
        if (anchorView == null) {
            Toast.makeText(this, "未找到对应的协议章节", Toast.LENGTH_SHORT).show();
            return;
        }
        documentScroll.smoothScrollTo(0, anchorView.getTop());
    }

    /**
     * Swaps the status panel to an error state: it hides the spinner and shows the message. The
     * document is made INVISIBLE rather than GONE, so the host keeps its layout.
     */
    private void showLoadError(String message) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        loadingIndicator.setVisibility(View.GONE);
        statusText.setText(message);
        statusText.setTextColor(0xFF333333);
        statusPanel.setVisibility(View.VISIBLE);
        documentScroll.setVisibility(View.INVISIBLE);
    }

    private static boolean isDocumentUrl(Uri uri) {
        // The suffix check is case-sensitive, so a path ending in ".JSON" is rejected.
        return isWebUrl(uri) && uri.getPath() != null && uri.getPath().endsWith(".json");
    }

    private static boolean isWebUrl(Uri uri) {
        // The scheme is compared case-insensitively, and the host must be non-empty.
        return uri != null
                && uri.getHost() != null
                && !uri.getHost().isEmpty()
                && ("https".equalsIgnoreCase(uri.getScheme())
                || "http".equalsIgnoreCase(uri.getScheme()));
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; for example, 28dp at density 2.75 gives 77px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
