/*
 * Defers a VLCPlayer call that takes two ints, passing width and height unchanged and in that
 * order whichever action runs.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Runs one of the VLCPlayer actions that take a width and a height.
 *
 * <p>action 0: {@code player.pushWindowSizeBody(width, height)}.
 * <p>otherwise: {@code player.onVideoLayoutBody(width, height)}.
 */
public final class VlcSizeRunnable implements Runnable {
    public final int action;
    public final VLCPlayer player;
    public final int width;
    public final int height;

    public VlcSizeRunnable(final VLCPlayer player, final int width, final int height, final int action) {
        this.action = action;
        this.player = player;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        // Any nonzero code, e.g. 1 or 5, reaches onVideoLayoutBody.
        switch (action) {
            case 0: player.pushWindowSizeBody(width, height);
                break;
            default: player.onVideoLayoutBody(width, height);
        }
    }
}
