/*
 * Posts one of two CastHelper actions, each given the stored helper: mode 0 opens the route
 * chooser and any other mode tints the cast button.
 */
package com.galrezo.cordova.plugins.mkEXO;

public final class CastHelperRunnable implements Runnable {

    public final int mode;
    public final CastHelper helper;

    public CastHelperRunnable(CastHelper castHelper, int mode) {
        this.mode = mode;
        this.helper = castHelper;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.helper.showChooser();
                break;
            default:
                this.helper.applyButtonTint();
                break;
        }
    }
}
