/*
 * The player's settings sheet: a panel over the player showing one page at a time. Pages are built
 * when shown, by the PageBuilder they were opened with, so reopening or refreshing a page reads the
 * player's state again. back() returns to the previous page, and closes the sheet from the first.
 */
package com.galrezo.cordova.plugins.mkEXO.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class SettingsSheet {

    /** Builds a page when the sheet shows it. */
    public interface PageBuilder {
        Page build();
    }

    /** A page: its title and its rows (a label, a value shown beside it, what a click does). */
    public static final class Page {
        public final String title;
        final List<String[]> rows = new ArrayList<>();
        final List<View.OnClickListener> clicks = new ArrayList<>();

        public Page(String title) {
            this.title = title;
        }

        /** Adds a row; a null click makes it a plain line of text. */
        public Page row(String label, String value, View.OnClickListener click) {
            rows.add(new String[] {label, value});
            clicks.add(click);
            return this;
        }
    }

    private final ViewGroup host;
    private final ScrollView panel;
    private final LinearLayout list;
    private final ArrayDeque<PageBuilder> pages = new ArrayDeque<>();

    public SettingsSheet(ViewGroup host) {
        this.host = host;
        list = new LinearLayout(host.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        list.setPadding(pad, pad, pad, pad);
        panel = new ScrollView(host.getContext());
        panel.setBackgroundColor(0xF0181818);
        panel.addView(list);
        panel.setClickable(true);
    }

    private int dp(int v) {
        return Math.round(v * host.getResources().getDisplayMetrics().density);
    }

    public boolean isShowing() {
        return panel.getParent() != null;
    }

    /** Shows the page on top of the ones already open. */
    public void open(PageBuilder builder) {
        pages.push(builder);
        render();
        if (!isShowing()) {
            // 360dp wide at most, and never wider than the player.
            int width = host.getWidth() > 0 ? Math.min(dp(360), host.getWidth()) : dp(360);
            host.addView(panel, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
        }
    }

    /** Builds the current page again. */
    public void refresh() {
        if (isShowing() && !pages.isEmpty()) render();
    }

    /** The previous page, or closes the sheet from the first one; true while it still shows. */
    public boolean back() {
        if (!pages.isEmpty()) pages.pop();
        if (pages.isEmpty()) {
            close();
            return false;
        }
        render();
        return true;
    }

    public void close() {
        pages.clear();
        if (isShowing()) host.removeView(panel);
    }

    /** Keys while the sheet shows: BACK walks back a page (on key up); other keys go on. */
    public boolean onKey(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) return false;
        if (event.getAction() == KeyEvent.ACTION_UP) back();
        return true;
    }

    private void render() {
        Page page = pages.peek().build();
        list.removeAllViews();
        TextView title = line(page.title, 20, Color.WHITE);
        list.addView(title);
        View first = null;
        for (int i = 0; i < page.rows.size(); i++) {
            String[] r = page.rows.get(i);
            String text = r[1] == null || r[1].isEmpty() ? r[0] : r[0] + "   " + r[1];
            TextView row = line(text, 16, 0xFFE6E6E6);
            View.OnClickListener click = page.clicks.get(i);
            if (click != null) {
                row.setOnClickListener(click);
                row.setFocusable(true);
                // The row that has the focus stands out, so the remote's position shows.
                StateListDrawable background = new StateListDrawable();
                background.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(0x66FFFFFF));
                background.addState(new int[0], new ColorDrawable(0x22FFFFFF));
                row.setBackground(background);
                if (first == null) first = row;
            }
            list.addView(row);
        }
        // The first row takes the focus once the key that opened the page has done its work.
        if (first != null) first.post(first::requestFocus);
    }

    private TextView line(String text, int sp, int color) {
        TextView v = new TextView(host.getContext());
        v.setText(text);
        v.setTextColor(color);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setPadding(0, dp(10), 0, dp(10));
        return v;
    }

    /** The position of the row that has the focus on the page shown, or -1. */
    public int focusedPosition() {
        View focused = list.getFocusedChild();
        return focused != null ? list.indexOfChild(focused) - 1 : -1;
    }

    /** The row at position on the page shown (0 is the first row under the title), or null. */
    public View rowAt(int position) {
        int i = position + 1;
        return i >= 1 && i < list.getChildCount() ? list.getChildAt(i) : null;
    }
}
