/*
 * Defers an argument-free Media3 event. Action 0 calls onTracksChanged, and every other code calls
 * onPlaybackEnded, on the callback fetched at run time, which must be set.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Delivers a Media3Player event without arguments to its callback, selected by {@code action}.
 */
public final class Media3VoidCallbackRunnable implements Runnable {
    public final int action;
    public final Media3Player owner;

    public Media3VoidCallbackRunnable(final Media3Player owner, final int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: owner.callback.onTracksChanged();
                break;
            default: owner.callback.onPlaybackEnded();
        }
    }
}
