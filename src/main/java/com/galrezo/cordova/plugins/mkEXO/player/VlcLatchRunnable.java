/*
 * Carries a CountDownLatch into one of three VLCPlayer steps. The latch is passed unchanged, so
 * any countDown happens inside the called method, and a caller awaiting the latch depends on that
 * method reaching the count.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import java.util.concurrent.CountDownLatch;

/**
 * Runs one of the VLCPlayer actions that take a CountDownLatch.
 *
 * <p>action 0: {@code player.detachVoutBody(latch)}.
 * <p>action 1: {@code player.stopBody(latch)}.
 * <p>otherwise: {@code player.runReleaseStepsOnVlcThread(latch)}.
 */
public final class VlcLatchRunnable implements Runnable {
    public final int action;
    public final VLCPlayer player;
    public final CountDownLatch latch;

    public VlcLatchRunnable(final VLCPlayer player, final CountDownLatch latch, final int action) {
        this.action = action;
        this.player = player;
        this.latch = latch;
    }

    @Override
    public final void run() {
        // Any code other than 0 or 1 runs runReleaseStepsOnVlcThread, so an unknown code starts a
        // release.
        switch (action) {
            case 0: player.detachVoutBody(latch);
                break;
            case 1: player.stopBody(latch);
                break;
            default: player.runReleaseStepsOnVlcThread(latch);
        }
    }
}
