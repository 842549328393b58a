/*
 * Routes touch events for a view, together with a GestureDetector, to one of two mkPlayer handlers
 * chosen by the mode. Mode 0 goes to handleVodSwipe and any other value goes to onDialogTouched.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class PlayerTouchListener implements View.OnTouchListener {

    public final int mode;
    public final mkPlayer player;
    public final GestureDetector detector;

    public PlayerTouchListener(mkPlayer player, GestureDetector gestureDetector, int mode) {
        this.mode = mode;
        this.player = player;
        this.detector = gestureDetector;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.mode) {
            case 0:
                return mkPlayer.handleVodSwipe(this.player, this.detector, view, motionEvent);
            default:
                return mkPlayer.onDialogTouched(this.player, this.detector, view, motionEvent);
        }
    }
}
