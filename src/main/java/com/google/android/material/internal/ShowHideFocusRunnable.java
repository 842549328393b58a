/*
 * Runnable that performs one of three actions on a single view, chosen by the kind fixed at
 * construction: show the soft keyboard for it, hide it through PlayerChrome, or give it focus.
 */
package com.google.android.material.internal;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import com.galrezo.cordova.plugins.mkEXO.ui.PlayerChrome;

public final class ShowHideFocusRunnable implements Runnable {
    public final int kind;
    public final View view;

    public ShowHideFocusRunnable(View view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ContextCompat.getSystemService(this.view.getContext(), InputMethodManager.class).showSoftInput(this.view, InputMethodManager.SHOW_IMPLICIT);
                return;
            case 1:
                PlayerChrome.hideView(this.view);
                return;
            default:
                // Any kind other than 0 or 1, including negative values, ends up here.
                this.view.requestFocus();
                return;
        }
    }
}
