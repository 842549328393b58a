/*
 * Defers a boolean-carrying MPVPlayer call: action 0 passes the flag to dispatchPlaying, and
 * every other value passes it to setBuffering.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Runs one of the MPVPlayer actions that take a boolean, selected by {@code action}.
 */
public final class MpvBooleanActionRunnable implements Runnable {
    public final int action;
    public final MPVPlayer player;
    public final boolean flag;

    public MpvBooleanActionRunnable(final MPVPlayer player, final boolean flag, final int action) {
        this.action = action;
        this.player = player;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // The player and flag are captured at construction, so run() uses the values from when the
        // task was created.
        switch (action) {
            case 0: player.dispatchPlaying(flag);
                break;
            default: player.setBuffering(flag);
        }
    }
}
