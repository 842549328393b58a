/*
 * Defers an MPVPlayer call that takes one long. Action 0 dispatches a position, action 1 seeks,
 * and every other value dispatches a duration, all using the same stored field.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Runs one of the MPVPlayer actions that take a long, selected by {@code action}.
 */
public final class MpvLongActionRunnable implements Runnable {
    public final int action;
    public final MPVPlayer player;
    /**
     * Also passed as the duration for the default action.
     */
    public final long position;

    public MpvLongActionRunnable(final MPVPlayer player, final long position, final int action) {
        this.action = action;
        this.player = player;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: player.dispatchPosition(position);
                break;
            case 1: player.runSeekTo(position);
                break;
            default: player.dispatchDuration(position);
        }
    }
}
