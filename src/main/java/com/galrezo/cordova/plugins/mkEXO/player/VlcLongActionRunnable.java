/*
 * Defers one of three VLCPlayer calls that take a long. The same position field is passed to
 * reportFallbackError, seekBody or onLengthChangedBody depending on action, with the player
 * captured at construction.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Runs one of the VLCPlayer actions that take a long.
 *
 * <p>action 0: {@code player.reportFallbackError(position)}, position being the play generation.
 * <p>action 1: {@code player.seekBody(position)}.
 * <p>otherwise: {@code player.onLengthChangedBody(position)}.
 */
public final class VlcLongActionRunnable implements Runnable {
    public final int action;
    public final VLCPlayer player;
    public final long position;

    public VlcLongActionRunnable(final VLCPlayer player, final long position, final int action) {
        this.action = action;
        this.player = player;
        this.position = position;
    }

    @Override
    public final void run() {
        // Unknown codes, e.g. 2 or -1, all reach onLengthChangedBody.
        switch (action) {
            case 0: player.reportFallbackError(position);
                break;
            case 1: player.seekBody(position);
                break;
            default: player.onLengthChangedBody(position);
        }
    }
}
