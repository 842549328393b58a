/*
 * Posted by MainActivity: kind 0 resets the given player's DPAD_DOWN counter (after TIME_TO_WAIT),
 * kind 1 starts the web view of the given activity (after onCreate).
 */
package com.evdelia;

import com.galrezo.cordova.plugins.mkEXO.mkPlayer;

public final class OverlayRunnable implements Runnable {
    private final int kind;
    private final Object target;

    public OverlayRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 0) {
            MainActivity.resetOkCounter((mkPlayer) target);
        } else {
            MainActivity.startWebView((MainActivity) target);
        }
    }
}
