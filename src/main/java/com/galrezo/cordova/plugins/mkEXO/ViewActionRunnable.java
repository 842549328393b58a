/*
 * Wraps one of four single-View actions in a Runnable so that it can be posted later. The mode
 * chosen at construction decides which static helper receives the stored View.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.view.View;

public final class ViewActionRunnable implements Runnable {

    public final int mode;
    public final View view;

    public ViewActionRunnable(View view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void run() {
        // Modes 0 and 1 hide a banner through the two banner classes, and mode 2 calls
        // mkPlayer.nudgeView. Any other value calls mkPlayer.fadeOutView.
        switch (this.mode) {
            case 0:
                ApMessageBanner.hideBanner(this.view);
                break;
            case 1:
                AppMessageBanner.hideBanner(this.view);
                break;
            case 2:
                mkPlayer.nudgeView(this.view);
                break;
            default:
                mkPlayer.fadeOutView(this.view);
                break;
        }
    }
}
