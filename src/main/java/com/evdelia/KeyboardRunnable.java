/*
 * Run on the UI thread for window.AndroidKeyboard: mode 0 hides the soft keyboard, mode 1 shows it
 * for the focused view (the web view).
 */
package com.evdelia;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardRunnable implements Runnable {
    private final Activity activity;
    private final int mode;

    public KeyboardRunnable(Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) view = activity.getWindow().getDecorView();
        if (imm == null) return;
        if (mode == 0) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
