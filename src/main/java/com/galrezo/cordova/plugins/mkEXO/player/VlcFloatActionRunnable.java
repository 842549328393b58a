/*
 * Defers a call carrying one float, with a target type that follows action: a VLCPlayer for codes
 * 0 and 1, and an mkPlayer for any other code. The value field is the float argument and
 * is passed unchanged to whichever method runs. A mismatched target throws ClassCastException.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import com.galrezo.cordova.plugins.mkEXO.mkPlayer;

/**
 * Runnable carrying a float value.
 *
 * <p>action 0: {@code target.setPlaybackSpeedBody(value)} on a VLCPlayer.
 * <p>action 1: {@code target.onBufferingBody(value)} on a VLCPlayer.
 * <p>otherwise: {@code mkPlayer.runSpeedPageAction(target, value)}.
 */
public final class VlcFloatActionRunnable implements Runnable {
    public final int action;
    public final Object target;
    public final float value;

    public VlcFloatActionRunnable(final float value, final int action, final Object target) {
        this.action = action;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: ((VLCPlayer) target).setPlaybackSpeedBody(value);
                break;
            case 1: ((VLCPlayer) target).onBufferingBody(value);
                break;
            default: mkPlayer.runSpeedPageAction((mkPlayer) target, value);
        }
    }
}
