/*
 * Defers a VLCPlayer call that takes a long, the player and a String, and all three static targets
 * share that argument order. The three-argument constructor always selects action 0, while the
 * four-argument one takes the code explicitly and orders its parameters differently.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Runs one of the VLCPlayer actions that take a long and a String.
 *
 * <p>action 0: {@code VLCPlayer.diagnoseAndReport(position, player, text)}.
 * <p>action 1: {@code VLCPlayer.notifyErrorIfCurrent(position, player, text)}.
 * <p>otherwise: {@code VLCPlayer.stopAndPlayOnVlc(position, player, text)}.
 */
public final class VlcStringLongRunnable implements Runnable {
    public final int action;
    public final VLCPlayer player;
    public final String text;
    public final long position;

    /**
     * Action is fixed to 0, so a task built this way always runs diagnoseAndReport.
     */
    public VlcStringLongRunnable(final long position, final VLCPlayer player, final String text) {
        this.action = 0;
        this.player = player;
        this.text = text;
        this.position = position;
    }

    public VlcStringLongRunnable(final VLCPlayer player, final long position, final String text, int action) {
        this.action = action;
        this.player = player;
        this.position = position;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: VLCPlayer.diagnoseAndReport(position, player, text);
                break;
            case 1: {
                // The local copies in this case and the default only rename the fields; the same
                // values are passed.
                final String message = text;
                final VLCPlayer player = this.player;
                VLCPlayer.notifyErrorIfCurrent(position, player, message);
                break;
            }
            default: {
                final String type = text;
                final VLCPlayer player = this.player;
                VLCPlayer.stopAndPlayOnVlc(position, player, type);
            }
        }
    }
}
