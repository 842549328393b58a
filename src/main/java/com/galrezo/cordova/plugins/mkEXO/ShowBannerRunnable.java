/*
 * Defers showing a text banner so that a caller can post it as a Runnable. The mode fixed at
 * construction chooses between two banner classes, and the stored Activity, View and message go
 * through unchanged.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.app.Activity;
import android.view.View;

public final class ShowBannerRunnable implements Runnable {

    public final int mode;
    public final Activity activity;
    public final View view;
    public final String message;

    public ShowBannerRunnable(Activity activity, View view, String message, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.view = view;
        this.message = message;
    }

    @Override
    public final void run() {
        // Mode 0 uses ApMessageBanner. Every other value, including negatives, falls through to
        // AppMessageBanner.
        switch (this.mode) {
            case 0:
                ApMessageBanner.displayBanner(this.activity, this.view, this.message);
                break;
            default:
                AppMessageBanner.displayBanner(this.activity, this.view, this.message);
                break;
        }
    }
}
