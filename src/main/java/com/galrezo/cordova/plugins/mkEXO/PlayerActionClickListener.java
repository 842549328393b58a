/*
 * Turns a click into one of three mkPlayer actions, either of the two dialog resume paths or a
 * timing step, passing the stored delay and the clicked view along.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.app.Dialog;
import android.view.View;

public final class PlayerActionClickListener implements View.OnClickListener {
    /** 0 → reprise assistée ; 1 → reprise simple ; sinon → lanceur de timing. */
    public final int kind;
    public final mkPlayer player;
    public final long delay;
    public final Object action;

    public PlayerActionClickListener(mkPlayer player, long delay, Runnable action) {
        kind = 2;
        this.player = player;
        this.delay = delay;
        this.action = action;
    }

    /**
     * Kind must be 0 or 1 here: any other value sends the click to the timing path, whose cast of
     * the stored Dialog to Runnable throws ClassCastException unless the Dialog also implements
     * Runnable.
     */
    public PlayerActionClickListener(mkPlayer player, Dialog dialog, long delay, int kind) {
        this.kind = kind;
        this.player = player;
        this.action = dialog;
        this.delay = delay;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                mkPlayer.showResumePlaybackFromDialog(player, (Dialog) action, delay, view);
                break;
            case 1:
                mkPlayer.resumePlaybackFromDialog(player, (Dialog) action, delay, view);
                break;
            default: 
                mkPlayer.invokeBindTimingStep(player, delay, (Runnable) action, view);
                break;
        }
    }
}
