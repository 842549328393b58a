/*
 * Runnable that performs one of three actions on a single view, chosen by the kind fixed at
 * construction: show the soft keyboard for it, hide it through PlayerChrome, or give it focus.
 */
package com.google.android.material.internal;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import com.galrezo.cordova.plugins.mkEXO.ui.PlayerChrome;

public final class a_2 implements Runnable {
    public final int h;
    public final View i;

    public a_2(View view, int kind) {
        this.h = kind;
        this.i = view;
    }

    @Override
    public final void run() {
        switch (this.h) {
            case 0:
                View view = this.i;
                ((InputMethodManager) ContextCompat.getSystemService(view.getContext(), InputMethodManager.class)).showSoftInput(view, 1);
                return;
            case 1:
                PlayerChrome.hideView(this.i);
                return;
            default:
                // Any kind other than 0 or 1, including negative values, ends up here.
                this.i.requestFocus();
                return;
        }
    }
}
