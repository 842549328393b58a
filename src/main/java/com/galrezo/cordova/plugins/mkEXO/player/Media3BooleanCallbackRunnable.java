/*
 * Defers a boolean Media3 event. Action 0 reports the flag through onPlaybackStateChanged, and any
 * other code reports it through onBuffering. The callback is read from the player at run time and
 * must not be null.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Delivers a boolean Media3Player event to its callback, selected by {@code action}.
 */
public final class Media3BooleanCallbackRunnable implements Runnable {
    public final int action;
    public final Media3Player owner;
    public final boolean flag;

    public Media3BooleanCallbackRunnable(final Media3Player owner, final boolean flag, final int action) {
        this.action = action;
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: owner.callback.onPlaybackStateChanged(flag);
                break;
            default: owner.callback.onBuffering(flag);
        }
    }
}
