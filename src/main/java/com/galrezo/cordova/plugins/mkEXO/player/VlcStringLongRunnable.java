/*
 * Defers a VLCPlayer call that takes a long play generation and a String; diagnoseAndReport takes
 * the String first. The three-argument constructor always selects action 0, while the
 * four-argument one takes the code explicitly and orders its parameters differently.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Runs one of the VLCPlayer actions that take a long and a String.
 *
 * <p>action 0: {@code player.diagnoseAndReport(text, position)}.
 * <p>action 1: {@code player.reportError(position, text)}.
 * <p>otherwise: {@code player.stopAndPlayBody(position, text)}.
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
            case 0: player.diagnoseAndReport(text, position);
                break;
            case 1: {
                // The local copies in this case and the default only rename the fields; the same
                // values are passed.
                final String message = text;
                final VLCPlayer player = this.player;
                player.reportError(position, message);
                break;
            }
            default: {
                final String type = text;
                final VLCPlayer player = this.player;
                player.stopAndPlayBody(position, type);
            }
        }
    }
}
