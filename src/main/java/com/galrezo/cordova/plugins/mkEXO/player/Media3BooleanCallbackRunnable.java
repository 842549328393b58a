/*
 * Defers a boolean Media3 event. Action 0 reports the flag through onPlaybackStateChanged, and any
 * other code reports it through onBuffering. The callback is fetched from the listener's player at
 * run time and must not be null.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Delivers a boolean Media3Player event to its callback, selected by {@code action}.
 */
public final class Media3BooleanCallbackRunnable implements Runnable {
    public final int action;
    public final Media3Player.PlayerListener owner;
    public final boolean flag;

    public Media3BooleanCallbackRunnable(final Media3Player.PlayerListener owner, final boolean flag, final int action) {
        this.action = action;
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: Media3Player.getCallback(owner.player).onPlaybackStateChanged(flag);
                break;
            default: Media3Player.getCallback(owner.player).onBuffering(flag);
        }
    }
}
