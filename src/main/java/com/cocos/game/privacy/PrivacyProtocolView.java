/*
 * Builds a vertical stack of Android views from a JSON privacy-agreement document. render first
 * checks that field a equals 1 and that c is a non-empty block array, then clears earlier content.
 * It turns each block into a styled paragraph, a horizontally scrollable table or a divider.
 * Paragraph and cell text both go through buildSpannedText, which applies inline styles and
 * clickable ranges that forward to the LinkListener. Blocks of type a are also stored under their
 * f key so getNamedView can return them after render.
 */
package com.cocos.game.privacy;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PrivacyProtocolView extends LinearLayout {
    interface LinkListener {
        void onLinkClick(String type, String target);
    }

    /**
     * Maps the f value of each type a block to its TextView; a duplicate f keeps the later view,
     * and the map is rebuilt on every render.
     */
    private final Map<String, View> views = new HashMap<>();
    private final LinkListener listener;

    PrivacyProtocolView(Context context, LinkListener listener) {
        super(context);
        this.listener = listener;
        setOrientation(VERTICAL);
    }

    /**
     * Throws JSONException on a wrong version, an empty body, an unknown block type or any
     * malformed block; a failure partway through the loop leaves the views added so far in place.
     */
    void render(JSONObject payload, int contentWidth) throws JSONException {
        if (payload.getInt("a") != 1) {
            throw new JSONException("不支持的协议 JSON 版本");
        }
        JSONArray blocks = payload.getJSONArray("c");
        if (blocks.length() == 0) {
            throw new JSONException("协议正文为空");
        }
        removeAllViews();
        views.clear();
        for (int index = 0; index < blocks.length(); index++) {
            JSONObject block = blocks.getJSONObject(index);
            String type = block.getString("d");
            // Types a and b share the paragraph path; the optional i string goes in front of the
            // spans as an unstyled prefix and is empty when absent.
            if ("a".equals(type) || "b".equals(type)) {
                TextView view = buildSpannedText(
                    block.getJSONArray("g"),
                    block.optString("i")
                );
                if ("a".equals(type)) {
                    int level = block.getInt("e");
                    // Level 1 gives 24sp, level 2 gives 21sp, and any other level gives 18sp.
                    view.setTextSize(level == 1 ? 24 : level == 2 ? 21 : 18);
                    view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    views.put(block.getString("f"), view);
                } else {
                    // Indents 14dp per step of h, which defaults to 0; for example, h of 2 pads
                    // 28dp on the left.
                    view.setPadding(dp(block.optInt("h") * 14), 0, 0, 0);
                }
                LayoutParams params = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // Only type a gets 12dp above it; both types get 12dp below.
                params.topMargin = "a".equals(type) ? dp(12) : 0;
                params.bottomMargin = dp(12);
                addView(view, params);
            } else if ("c".equals(type)) {
                renderTable(block.getJSONArray("j"), contentWidth);
            } else if ("d".equals(type)) {
                View divider = new View(getContext());
                divider.setBackgroundColor(0xffe1e1e1);
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, dp(1));
                params.bottomMargin = dp(12);
                addView(divider, params);
            } else {
                throw new JSONException("不支持的协议正文类型：" + type);
            }
        }
    }

    View getNamedView(String id) {
        return views.get(id);
    }

    /**
     * The first row fixes the column count, and every later row must match it or the whole render
     * fails.
     */
    private void renderTable(JSONArray rows, int availableWidth) throws JSONException {
        if (rows.length() == 0) {
            throw new JSONException("协议表格为空");
        }
        int columns = rows.getJSONArray(0).length();
        if (columns == 0) {
            throw new JSONException("协议表格没有列");
        }
        int minimumWidth = dp(200);
        // A single column takes the full width; otherwise each column gets an equal share but
        // never less than 200dp, e.g. 3 columns in 900px at density 2 gives max(400, 300) = 400px
        // each, so the table is wider than the view and scrolls.
        int cellWidth = columns == 1
            ? availableWidth
            : Math.max(minimumWidth, availableWidth / columns);
        HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
        scrollView.setFillViewport(true);
        TableLayout table = new TableLayout(getContext());
        scrollView.addView(table, new FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        for (int rowIndex = 0; rowIndex < rows.length(); rowIndex++) {
            JSONArray row = rows.getJSONArray(rowIndex);
            if (row.length() != columns) {
                throw new JSONException("协议表格列数不一致");
            }
            TableRow tableRow = new TableRow(getContext());
            for (int columnIndex = 0; columnIndex < columns; columnIndex++) {
                JSONObject cellPayload = row.getJSONObject(columnIndex);
                TextView cell = buildSpannedText(cellPayload.getJSONArray("g"), "");
                boolean isHeader = cellPayload.getBoolean("k");
                String alignment = cellPayload.getString("l");
                // Alignment b centers, c aligns right, any other value aligns left, and text
                // always sits at the top of the cell.
                int gravity = Gravity.TOP | ("b".equals(alignment)
                    ? Gravity.CENTER_HORIZONTAL
                    : "c".equals(alignment) ? Gravity.RIGHT : Gravity.LEFT);
                cell.setGravity(gravity);
                cell.setPadding(dp(12), dp(10), dp(12), dp(10));
                if (isHeader) {
                    cell.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                }
                // Each cell draws its own 1dp border, so neighbouring cells show a doubled line
                // between them.
                GradientDrawable border = new GradientDrawable();
                border.setColor(isHeader ? 0xffedf7f7 : Color.WHITE);
                border.setStroke(dp(1), 0xffd8e1e1);
                cell.setBackground(border);
                tableRow.addView(cell, new TableRow.LayoutParams(
                    cellWidth, LayoutParams.MATCH_PARENT));
            }
            table.addView(tableRow, new TableLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        LayoutParams params = new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(16);
        addView(scrollView, params);
    }

    /**
     * Appends each span's m text after the prefix and styles only the range just appended, so
     * styles never reach the prefix or other spans; EXCLUSIVE_EXCLUSIVE stops the ranges from
     * growing.
     */
    private TextView buildSpannedText(JSONArray spans, String prefix) throws JSONException {
        SpannableStringBuilder text = new SpannableStringBuilder(prefix);
        for (int spanIndex = 0; spanIndex < spans.length(); spanIndex++) {
            JSONObject span = spans.getJSONObject(spanIndex);
            int start = text.length();
            text.append(span.getString("m"));
            int end = text.length();
            // Flags n, o, p and q are optional, default to false and can be combined on one range.
            if (span.optBoolean("n")) {
                text.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (span.optBoolean("o")) {
                text.setSpan(new StyleSpan(Typeface.ITALIC), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (span.optBoolean("p")) {
                text.setSpan(new StrikethroughSpan(), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (span.optBoolean("q")) {
                text.setSpan(new TypefaceSpan("monospace"), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (span.has("r")) {
                JSONObject link = span.getJSONObject("r");
                String type = link.getString("s");
                String target = link.getString("t");
                // Only link types a and b are accepted; any other type fails the whole render.
                if (!"a".equals(type) && !"b".equals(type)) {
                    throw new JSONException("不支持的协议链接类型：" + type);
                }
                // Each span captures its own type and target, so every clickable range reports its
                // own values.
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        listener.onLinkClick(type, target);
                    }
                }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(16);
        view.setTextColor(0xff333333);
        view.setLinkTextColor(0xff168d92);
        view.setLineSpacing(0, 1.35f);
        // Without LinkMovementMethod, taps on a ClickableSpan never reach onClick.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }

    /**
     * Rounds to the nearest pixel, e.g. 12dp at density 2.75 gives 33.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
