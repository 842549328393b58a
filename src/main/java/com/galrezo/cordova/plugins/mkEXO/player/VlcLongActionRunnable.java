/*
 * Defers one of three VLCPlayer calls that take a long. The same position field is passed to
 * reportHttpError, seekInVlc or notifyDurationChanged depending on action, with the player
 * captured at construction.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Runs one of the VLCPlayer actions that take a long.
 *
 * <p>action 0: {@code VLCPlayer.reportHttpError(player, position)}.
 * <p>action 1: {@code VLCPlayer.seekInVlc(player, position)}.
 * <p>otherwise: {@code VLCPlayer.notifyDurationChanged(player, position)}.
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
        // Unknown codes, e.g. 2 or -1, all reach notifyDurationChanged.
        switch (action) {
            case 0: VLCPlayer.reportHttpError(player, position);
                break;
            case 1: VLCPlayer.seekInVlc(player, position);
                break;
            default: VLCPlayer.notifyDurationChanged(player, position);
        }
    }
}
