/*
 * Defers a call carrying one float, with a target type that follows action: a VLCPlayer for codes
 * 0 and 1, and an mkPlayer for any other code. The volume field is simply the float argument and
 * is passed unchanged to whichever method runs. A mismatched target throws ClassCastException.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import com.galrezo.cordova.plugins.mkEXO.mkPlayer;

/**
 * Runnable carrying a float value.
 *
 * <p>action 0: {@code target.setPlaybackSpeedBody(volume)} on a VLCPlayer.
 * <p>action 1: {@code target.onBufferingBody(volume)} on a VLCPlayer.
 * <p>otherwise: {@code mkPlayer.runSpeedPageAction(target, volume)}.
 */
public final class VlcFloatActionRunnable implements Runnable {
    public final int action;
    public final Object target;
    public final float volume;

    public VlcFloatActionRunnable(final float volume, final int action, final Object target) {
        this.action = action;
        this.target = target;
        this.volume = volume;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: ((VLCPlayer) target).setPlaybackSpeedBody(volume);
                break;
            case 1: ((VLCPlayer) target).onBufferingBody(volume);
                break;
            default: mkPlayer.runSpeedPageAction((mkPlayer) target, volume);
        }
    }
}
