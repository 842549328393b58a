/*
 * Defers a VLCPlayer call that takes a long play generation and a String; diagnoseAndReport takes
 * the String first. The three-argument constructor always selects action 0, while the
 * four-argument one takes the code explicitly and orders its parameters differently.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Runs one of the VLCPlayer actions that take a long and a String.
 *
 * <p>action 0: {@code player.diagnoseAndReport(text, generation)}.
 * <p>action 1: {@code player.reportError(generation, text)}.
 * <p>otherwise: {@code player.stopAndPlayBody(generation, text)}.
 */
public final class VlcStringLongRunnable implements Runnable {
    public final int action;
    public final VLCPlayer player;
    public final String text;
    public final long generation;

    /**
     * Action is fixed to 0, so a task built this way always runs diagnoseAndReport.
     */
    public VlcStringLongRunnable(final long generation, final VLCPlayer player, final String text) {
        this.action = 0;
        this.player = player;
        this.text = text;
        this.generation = generation;
    }

    public VlcStringLongRunnable(final VLCPlayer player, final long generation, final String text, int action) {
        this.action = action;
        this.player = player;
        this.generation = generation;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: player.diagnoseAndReport(text, generation);
                break;
            case 1: player.reportError(generation, text);
                break;
            default: player.stopAndPlayBody(generation, text);
        }
    }
}
